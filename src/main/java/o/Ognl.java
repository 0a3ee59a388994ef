/*
 * Exposes the base Ognl class under package o with no added members.
 */
package o;

public  class Ognl extends com.lc.ibps.base.db.ognl.Ognl{
	
}
