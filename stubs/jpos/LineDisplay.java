/*
 * Stand-in for the JavaPOS line display control (org.javapos:javapos-controls, which no registry here
 * serves). No device service is installed on a server machine, so opening a device fails as the
 * real control fails without one, and every other call reports the device closed.
 */
package jpos;

public class LineDisplay {

    public void open(String logicalDeviceName) throws JposException {
        throw new JposException(JposConst.JPOS_E_NOSERVICE, "No device service is installed for " + logicalDeviceName);
    }

    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        checkOpen();
    }

    public void claim(int timeout) throws JposException {
        checkOpen();
    }

    public void clearText() throws JposException {
        checkOpen();
    }

    public void close() throws JposException {
        checkOpen();
    }

    private void checkOpen() throws JposException {
        throw new JposException(JposConst.JPOS_E_CLOSED, "The line display is not open");
    }
}
