/*
 * TextureView listener that copies the SurfaceTexture and view size into the LSOFrameLayout on
 * each lifecycle callback. On availability the layout counts as usable only when both sides are
 * positive and the texture is non-null; then either the available-listener is told or
 * checkLayoutSize runs. On destruction the texture is cleared and the layout marked invalid and
 * pending resume, and returning false means the TextureView does not release the SurfaceTexture
 * itself.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 *  此类得到Texture的尺寸事件,更新事件等;然后通知LSOFrameLayout.
 */
final class SurfaceTextureHandler implements TextureView.SurfaceTextureListener {
	private LSOFrameLayout layout;

	SurfaceTextureHandler(LSOFrameLayout frameLayout) {
		this.layout = frameLayout;
	}

	@Override
	public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
			int viewWidth, int viewHeight) {
		
		
		layout.surfaceTexture = surfaceTexture;
		layout.viewWidth = viewWidth;
		layout.viewHeight = viewHeight;
		layout.textureAvailable = (layout.viewWidth > 0)
				&& (layout.viewHeight > 0) && (layout.surfaceTexture != null);

		// With an available-listener set, checkLayoutSize is not called from here.
		if (layout.textureAvailableListener != null) {
			layout.textureAvailableListener.onTextureUpdate(viewWidth,
					viewHeight);
		} else {
			LSOFrameLayout.checkLayoutSize(layout);
		}
	}

	@Override
	public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture,
			int viewWidth, int viewHeight) {
		// textureAvailable is not recomputed on a size change.
		layout.surfaceTexture = surfaceTexture;
		layout.viewWidth = viewWidth;
		layout.viewHeight = viewHeight;
		LSOFrameLayout.checkLayoutSize(layout);
	}

	@Override
	public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		
		layout.surfaceTexture = null;
		LSOFrameLayout.setLayoutInvalid(layout);
		LSOFrameLayout.setResumePending(layout);

		layout.textureAvailable = false;
		return false;
	}

	@Override
	public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
		
		if (layout.textureUpdateListener != null) {
			 layout.textureUpdateListener.onTextureUpdate();
		}
	}
}
