import com.sun.star.bridge.XBridge;
import com.sun.star.connection.XConnection;
import com.sun.star.lang.XComponent;

/**
 * One bridge to the office and the connection it runs on, as establishConnection hands them back.
 */
public class VdsBridge
{
    public XBridge bridge = null;
    public XConnection connection = null;
    public XComponent bridgeComponent = null;

    /**
     * Disposing the bridge ends it and closes its connection, so no socket to the office is left
     * open by a call.
     */
    public void close()
    {
        if (bridgeComponent != null)
        {
            bridgeComponent.dispose();
        }
        bridgeComponent = null;
        bridge = null;
        connection = null;
    }
}
