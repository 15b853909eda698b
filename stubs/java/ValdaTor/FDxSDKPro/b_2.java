/*
 * Stand-in for the scanner maker's SDK template-info record (ValdaTor.FDxSDKPro.b_2), which can't be had;
 * the app only sets its fields.
 */
package ValdaTor.FDxSDKPro;

public class b_2 {

    public int a;
    public int b;
    public int c;
    public int d;
}
