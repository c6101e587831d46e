/*
 * Holds pulse setpoints: SbPlS1 for unit 0, and SbPlS2[k-1] for unit k.
 */
package jk.dat;

/**
 * 脉冲设定值
 */
public class DatCtrl {
	public int SbPlS1; //第一绞车(jzh 0)
	public int[] SbPlS2; //其他绞车(jzh 1..)

	public DatCtrl(int jzs) {
		SbPlS2 = new int[jzs];
	}
}
