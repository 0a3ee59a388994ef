/*
 * Lists the short operation codes used on query parameters. operation() returns the constant's own
 * name, so QueryOperation.SL.operation() yields "SL", and valueOf with a code maps it back to its
 * constant.
 */
package com.lc.ibps.api.base.query;

/**
 * 查询参数的操作代码，operation() 即代码本身（如 SL）。
 */
public enum QueryOperation {
	/**
	 * Renaming a constant changes the code text it reports, because the code is the name itself.
	 */
	BD, BDBA, BDG, BDGT, BDIN, BDL, BDLS, BDMV, BDN, BDNBA, BDNIN, D, DB, DBA, DBBA, DBG, DBGT, DBIN,
	DBL, DBLS, DBMV, DBN, DBNBA, DBNIN, DG, DGT, DIN, DL, DLS, DMV, DN, DNBA, DNIN, FT, FTBA, FTG, FTGT, FTIN,
	FTL, FTLS, FTMV, FTN, FTNBA, FTNIN, ISN, ISNN, L, LBA, LG, LGT, LIN, LL, LLS, LMV, LN, LNBA, LNIN, N, NBA,
	NE, NG, NGT, NIN, NL, NLS, NMV, NN, NNBA, NNIN, S, SIE, SIN, SL, SLL, SLLMV, SLLN, SLMV, SLN, SLR, SLRMV,
	SLRN, SMV, SN, SNBA, SNE, SNG, SNGT, SNIIN, SNIN, SNL, SNLS, SNMV, SNN, SNNBA, SNNIN;

	public String operation() {
		return name();
	}
}
