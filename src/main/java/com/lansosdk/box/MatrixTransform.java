/*
 * Holds a layer's position, rotation and pan, turns them into a model matrix and draws a textured
 * quad with projection times that matrix. Each setter runs under this object's monitor and clears
 * dirty, which here marks the cached matrix as stale. computeMatrix rebuilds it only while dirty
 * is false, then sets it true. The transforms apply in this order: translate to position, rotate,
 * then pan.
 */
package com.lansosdk.box;

public final class MatrixTransform {

  private float anchorX = 0;
  private float anchorY = 0;
  private float scale = 1.0f;
  private float rotation;
  private float panX = 0;
  private float panY = 0;
  private float positionX = -1;
  private float positionY = -1;

  private TextureQuad helper = new TextureQuad();
  private float[] matrix;
  private float[] resultMatrix = new float[16];
  
  /**
   * false means matrix no longer matches the fields and must be rebuilt; true means it is current.
   */
  private boolean dirty;

  public MatrixTransform() {
	  matrix = new float[16];
	  dirty = false;
  }

  protected final void setPan(float x, float y) {
	  synchronized (this) {
		   this.dirty = false;
		  panX = x;
		  panY = y;
		}
  }

  protected final void setRotation(float degrees) {
	  
	  synchronized (this) {
	  // Brings the angle into [0, 360): 725 becomes 5 and -90 becomes 270.
	  while (degrees >= 360.f) {
	      degrees -= 360.f;
	    }
	    while (degrees < 0.f) {
	      degrees += 360.f;
	    }
	    this.dirty = false;
	    rotation = degrees;
	    // A new rotation also resets anchors and scale, so scale stays 1 in this class.
	    anchorX = anchorY = 0;
	    scale = 1.0f;
	  }
  }

  protected final void setPositionIfUnset(float latitude, float longitude) {
	  
	  synchronized (this) {
	      // Applies only while both coordinates still hold the -1 unset marker.
	      if (positionX == -1 && positionY == -1) {
	        positionX = latitude;
	        positionY = longitude;
	        this.dirty = false;
	      }
		}
  }

  protected final void setPosition(float x, float y) {
	  
	  synchronized (this) {
		  this.dirty = false;
	      positionX = x;
	      positionY = y;
		}
  }

  protected final void release() {
    helper.updateCoords();
  }

  private float[] computeMatrix() {
	  
	  synchronized (this) {
		  
		  if(!dirty){
			  float[] matrix = this.matrix;
		      MatrixUtils.loadIdentity(matrix);
		      
		      // Unset coordinates become 0 and are stored, so after the first draw
		      // setPositionIfUnset no longer has any effect.
		      if (this.positionX == -1) {
		          this.positionX = 0;
		      }
		      if (this.positionY == -1) {
		          this.positionY = 0;
		      }
		      android.opengl.Matrix.translateM(matrix, 0, this.positionX, this.positionY, 0);
		      
		      if (this.rotation != 0) {
		        MatrixUtils.rotate(matrix, rotation, scale);
		      }
		      
		      MatrixUtils.translate(matrix, this.panX, this.panY);
		      
		      dirty=true;
		      
		  }
		  return this.matrix;
	  }
  }

 
  public final void draw(ColorShader program, float[] projectionMatrix,
      int textureId) {
	 
	// -1 means no texture is loaded, so nothing is drawn and an error is logged.
	if(textureId == -1){
		LSOLog.e(" draw GPU is error texture id -1;");
		return;
	}  
	// transform
    float[] finalMatrix = computeMatrix();

    // combine calculated and view/projection matrix
    MatrixUtils.multiply(resultMatrix, projectionMatrix, finalMatrix);
    
    // draw
    program.draw(resultMatrix, TextureQuad.getVertexBuffer(), TextureQuad.getCoordsPerVertex(),
    		GlHelper.IDENTITY_MATRIX, helper.  textureBuffer, textureId);
  }
}
