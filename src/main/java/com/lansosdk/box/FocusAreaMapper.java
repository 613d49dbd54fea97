package com.lansosdk.box;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * 焦点区域映射函数,因camera预览可能会有旋转角度,所以在输入的坐标中需要做角度转换;
 * This class computes the affine transformation from one coordinate to the other.
 */

public final class FocusAreaMapper {
  // camera的坐标范围: -1000 到 1000
  private static final RectF UNIT_RECT = new RectF(-1000, -1000, 1000, 1000);

  private final Matrix transform;
  private final Matrix inverse;

  /**
   * Computes the affine transformation from one coordinate to the other.
   * @param mirror true if the first coordinate is mirrored. This is to be compatible
   *               with Camera.setDisplayOrientation.
   * @param displayOrientation the degrees the first coordinate is rotated relative to the
   *                           second coordinate in clockwise. This is to be compatible with
   *                           Camera.setDisplayOrientation.
   * @param viewfinder the rectangle of the second coordinate system.
   */
  public FocusAreaMapper(boolean mirror, int displayOrientation, RectF viewfinder) {
    // A zero width or height would make the transform matrix singular, so it could not be inverted
    // below.
    if (!(viewfinder.width() != 0 && viewfinder.height() != 0)) {
      throw new IllegalArgumentException("TF");
    }

    // Focus and metering area needs to be specified in the view finder coordinates.
    // Thus, it needs to be transformed from the UNIT_RECT. The range of UNIT_RECT is
    // [-1000, -1000, 1000, 1000]. So,
    //
    // scale_x = viewfinder.width() / UNIT_RECT.width()
    // scale_y = viewfinder.height() / UNIT_RECT.height()
    //
    // and
    //
    // transformed_x = original_x * scale_x + viewfinder.centerX()
    //
    // transformed_y = original_y * scale_y + viewfinder.centerY()
    //
    // Combining the above formula to form a matrix, and we can get the following.

    // With mirroring
    Matrix matrix = new Matrix();
    // Order matters: the mirror is applied first, then the rotation, and then the result is mapped
    // from the -1000..1000 camera space into the viewfinder with setConcat(m, matrix).
    matrix.setScale(mirror ? -1 : 1, 1);
    matrix.postRotate(displayOrientation);

    Matrix m = new Matrix();
    m.setRectToRect(UNIT_RECT, viewfinder, Matrix.ScaleToFit.FILL);
    matrix.setConcat(m, matrix);
    this.transform = matrix;

    m = new Matrix();
    // invert returns false for a singular matrix and leaves m as identity; the size check above
    // rules that case out for a nonzero viewfinder.
    matrix.invert(m);
    this.inverse = m;
  }

  /**
   * This uses the inverse transform, so it maps viewfinder coordinates back into the -1000..1000
   * camera area space.
   */
  public final RectF mapRect(RectF rect) {
    RectF r = new RectF();
    inverse.mapRect(r, rect);
    return r;
  }

}
