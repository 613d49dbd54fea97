package com.lansosdk.box;

/**
 * 矩阵工具类, 其中缩放矩阵的设置是同步的.
 */

public final class MatrixUtils {

	private static final Object lock = new Object();

	/**
	 * 设置单位矩阵
	 * 
	 * @param mtx 要设置的目标矩阵
	 */
	public static void loadIdentity(float[] mtx) {
		LayerShader.mtx10(mtx, 0);
	}
	
	/**
     * 设置平移矩阵
     * 
     * @param mtx 要设置的目标矩阵
     * @param tx X方向平移的距离
     * @param ty Y方向平移的距离
     */
	public static void translate(float[] mtx,float tx, float ty){
		LayerShader.mtx11(mtx, 0, tx, ty, 0);
	}
	

	/**
     * 设置缩放矩阵
     * 
     * @param mtx 要设置的目标矩阵
     * @param sx X方向缩放的距离
     * @param sy Y方向缩放的距离
     */
	public static void scale(float[] mtx,float sx, float sy){
		synchronized (lock) {
			LayerShader.mtx12(mtx, 0, sx, 0, 0, sy);
		}
	}

	/**
     * 设置转换矩阵
     * 
     * @param mtx 要设置的目标矩阵
     * @param x X方向平移的距离
     * @param y Y方向平移的距离
     */
	public static void setTransform(float[] mtx,float x, float y) {
		LayerShader.mtx13(mtx, 0, x, y, 1);
	}

	/**
	 * 绕Z轴旋转angle度, 再按scale等比缩放.
	 */
	public static void rotate(float[] mtx, float angle, float scale) {
		android.opengl.Matrix.rotateM(mtx, 0, angle, 0f, 0f, 1f);
		android.opengl.Matrix.scaleM(mtx, 0, scale, scale, 1f);
	}

	/***
	 * 对2个矩阵进行相乘, 并返回到一个结果矩阵里面
	 * 
	 * @param result 返回的结果矩阵
	 * @param lhs 矩阵1
	 * @param rhs 矩阵2
	 */
	public static void multiply(float[] result, float[] lhs, float[] rhs) {
		LayerShader.mtx23(result, 0, lhs, 0, rhs, 0);
	}
	
	/****
	 *  设置orthographic(投影矩阵)
	 *  调用步骤如下
	 *  1: 设置投影矩阵.  public static void setOrthographic(float[] matrix, float left, float right, float bottom, float top);
	 *  2: 设置缩放矩阵. public static void scale(float[] mtx, float sx, float sy);
	 *  3: 2个矩阵相乘. public static void multiply(float[] result, float[] lhs, float[] rhs);
	 *  
	 * @param matrix 要生成的投影矩阵
	 * @param left 视角左坐标. 
	 * @param right 视角右坐标. 
	 * @param bottom 视角下坐标. 
	 * @param top 视角上坐标. 
	 */
    public static void setOrthographic(float[] matrix, float left, float right, float bottom, float top) {
    	
    	// Equal bounds would divide by zero. They are logged, and the matrix is left untouched.
    	if(left == right)	{
    		LSOLog.e("orthographic Matrix is error. left ==right, value is "+left);
    		return;
    	}
    	if(bottom == top){
    		LSOLog.e("orthographic Matrix is error. bottom ==top, value is "+top);
    		return;
    	}
    		
    	// Column-major 4x4 layout, with scale on the diagonal and translation in entries 12 to 14.
    	// Depth is fixed to the range -1..1, giving z = -1 and tz = 0.
    	final float r_width  = 1f / (right - left);
        final float r_height = 1f / (top - bottom);
        final float r_depth  = 1f / (1f - -1f);
        final float x =  2f * (r_width);
        final float y =  2f * (r_height);
        final float z =  -2f * (r_depth);
        // For example, left=0 and right=720 give matrix[0] = 2/720 and matrix[12] = -1, so x in
        // 0..720 maps to -1..1.
        final float tx = -(right + left) * r_width;
        final float ty = -(top + bottom) * r_height;
        final float tz = -(1f + -1f) * r_depth;

        matrix[0] = x;
        matrix[5] = y;
        matrix[10] = z;
        matrix[12] = tx;
        matrix[13] = ty;
        matrix[14] = tz;
        matrix[15] = 1.0f;
        // All remaining entries are zeroed, so the array needs no reset beforehand but must hold
        // at least 16 floats.
        matrix[1] = matrix[2] = matrix[3] = matrix[4] = matrix[6] = matrix[7] = matrix[8] = matrix[9] = matrix[11] = 0.0f;
	}
	
}
