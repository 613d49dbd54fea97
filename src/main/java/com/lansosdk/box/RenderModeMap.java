package com.lansosdk.box;

// GlConstants 常量到分支序号的映射
final class RenderModeMap
{
  /**
   * Branch numbers indexed by constant ordinal.
   */
  static final int[] indexMap;

  static
  {
    int[] arrayOfInt = new int[2];
    arrayOfInt[0] = 1;
    arrayOfInt[1] = 2;
    indexMap = arrayOfInt;
  }
}
