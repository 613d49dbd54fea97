/*
 * Keeps a layer's position, rotation, scale and pan, rebuilds the model matrix lazily and draws a
 * quad whose texture coordinates a FlippableQuad can flip or reset. Setters lock on this object
 * and clear dirty, which marks the cached matrix as stale. computeMatrix then rebuilds it in this
 * order: translate to position, rotate with scale, pan. It sets dirty afterwards. draw multiplies
 * the projection by that matrix and reads the helper's current texture buffer, so flips from
 * release, reset or setFlags show on the next draw.
 */
package com.lansosdk.box;

 public final class MatrixTransformState {
	 
	  private float anchorX = 0;
	  private float anchorY = 0;
	  private float scale = 1.0f;
	  private float rotation;
	  private float panX = 0;
	  private float panY = 0;
	  private float positionX = -1;
	  private float positionY = -1;
	  private float strokeWidth = 8.0f;
      
	  /**
	   * 默认的helper
	   */
	  private FlippableQuad helper = new FlippableQuad();
	  
	  private float[] matrix;
	  private float[] resultMatrix = new float[16];
	  
	  /**
	   * false means matrix must be rebuilt before use; true means it matches the current fields.
	   */
	  private boolean dirty;

	  public MatrixTransformState() {
		  matrix = new float[16];
		  dirty = false;
	  }

	protected final float getPanX(){
		return panX;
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
		    // Brings the angle into [0, 360), so 370 becomes 10 and -30 becomes 330; scale is also
		    // reset to 1, so setScale must follow setRotation to keep a custom scale.
		    while (degrees >= 360.f) {
		        degrees -= 360.f;
		      }
		      while (degrees < 0.f) {
		        degrees += 360.f;
		      }
		      
		      this.dirty = false;
		      rotation = degrees;
		      anchorX = anchorY = 0;
		      scale = 1.0f;
		  }
	  }

	  /**
	   * Scale reaches the matrix only through rotate, which runs only for a non-zero rotation;
	   * with rotation 0 this value changes nothing.
	   */
	  protected final void setScale(float s) {
		  synchronized (this) {
			  this.dirty = false;
			  scale = s;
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
	  
	  /**
	   * 翻转纹理坐标
	   */
	  protected final void release(){
		  helper.flipVertically();
	  }
	  
	  /**
	   * 重置纹理坐标
	   */
	  protected final void reset(){
		  helper.resetBuffer();
	  }
	  
	  /**
	   * 按给定方向翻转纹理坐标
	   * @param isFlipX
	   * @param isFlipY
	   */
	  protected final void setFlags(boolean isFlipX, boolean isFlipY){
		  helper.flipCoords(isFlipX, isFlipY);
	  }
	  
	  private float[] computeMatrix() {
		  synchronized (this) {
			  
			  if(!dirty){
				  float[] matrix = this.matrix;
			      MatrixUtils.loadIdentity(matrix);
			      
			      // Unset coordinates are stored as 0 here, so setPositionIfUnset has no effect
			      // after the first draw.
			      if (this.positionX == -1) {
			          this.positionX = 0;
			      }
			      if (this.positionY == -1) {
			          this.positionY = 0;
			      }
			      MatrixUtils.translate(matrix, this.positionX, this.positionY);
			      
			      if (this.rotation != 0) {
			        MatrixUtils.rotate(matrix, rotation, scale);
			      }
			      
			      MatrixUtils.translate(matrix, this.panX, this.panY);
			      
			      dirty=true;
			  }
			  return this.matrix;
		  }
	  }

	 
	  public final void draw(EffectShader program, float[] projectionMatrix,int textureId) {
		  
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
	    program.draw(resultMatrix, 
	    		     FlippableQuad.getDefaultBuffer(),
	    		     FlippableQuad.getCoordsPerVertex(),
	    		     GlHelper.IDENTITY_MATRIX, 
	    		     helper.   getTextureBuffer(),  
	    		     textureId);
	  }
}
