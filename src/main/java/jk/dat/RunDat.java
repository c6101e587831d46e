/*
 * Holds one snapshot of a unit group's running data. The scalar fields hold values for the first
 * stage. Each array holds one slot per unit, and the constructor sizes every array to count, so
 * its indexes run 0..count-1.
 */
package jk.dat;

/**
 * 机组运行数据
 */
public class RunDat {
	public String code;
	public int count; //绞车数
	public long time, time_local;
	public int bpqKG, Sw, GsWdS1, GsYlS1, HsYlS1, CtrlPlS1, SbDlS1, LlS1, ErrCodeS1;
	//每绞车一个
	public int[] HsWdS1, GsWdS2, HsWdS2, GsYlS2, HsYlS2, CtrlPlS2, SbDlS2, LlS2, ErrCodeS2, BsBpqFlag;

	public RunDat(String code, int count) {
		this.code = code;
		this.count = count;
		HsWdS1 = new int[count];
		GsWdS2 = new int[count];
		HsWdS2 = new int[count];
		GsYlS2 = new int[count];
		HsYlS2 = new int[count];
		CtrlPlS2 = new int[count];
		SbDlS2 = new int[count];
		LlS2 = new int[count];
		ErrCodeS2 = new int[count];
		BsBpqFlag = new int[count];
	}
}
