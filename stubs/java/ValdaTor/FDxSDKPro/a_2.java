/*
 * Stand-in for the scanner maker's SDK device-info record (ValdaTor.FDxSDKPro.a_2), which can't be had;
 * JSGFPLib.a(a_2) fills it from the project's driver and the scanner's flash.
 */
package ValdaTor.FDxSDKPro;

public class a_2 {

    /** Image width. */
    public int d;
    /** Image height. */
    public int e;

    final byte[] id = new byte[16];

    /** The device's id: the serial bytes from the flash. */
    public byte[] a() {
        return id;
    }
}
