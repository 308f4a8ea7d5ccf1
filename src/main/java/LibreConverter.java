/*
 * Converts documents to PDF through an office process that is already listening on a localhost UNO
 * socket. Each public call builds a fresh bridge with establishConnection and gets the remote
 * desktop through acquireDesktop. It then loads a hidden read-only document with openDocument and
 * closes it before the bridge is closed in a finally block. convert also stores the loaded
 * document with the PDF export filter between loading and closing. main calls init once, then runs
 * repeated conversions against the same port.
 */
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XBridge;
import com.sun.star.bridge.XBridgeFactory;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.XConnection;
import com.sun.star.connection.XConnector;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XCloseable;

public class LibreConverter
{
    /**
     * Opens an empty new Writer document from the factory URL and closes it again. This runs the
     * same connect, load and close path as convert but writes no output.
     */
    public static void init(int port) throws Exception
    {
        VdsBridge bridge = null;
        try
        {
            bridge = establishConnection(port);
            XDesktop desktop = acquireDesktop(bridge.bridge);
            XComponent document = openDocument(desktop, "private:factory/swriter");
            closeDocument(document);

            document = null;
        }
        finally
        {
            // bridge stays null if establishConnection itself threw, which this check covers, so
            // close is only called on a bridge that was built.
            if (bridge != null)
            {
                bridge.close();
            }
            bridge = null;
        }
    }

    public static void convert(int port, String inputUrl, String outputUrl) throws Exception
    {
        VdsBridge bridge = null;
        try
        {
            bridge = establishConnection(port);
            XDesktop desktop = acquireDesktop(bridge.bridge);
            XComponent document = openDocument(desktop, inputUrl);
            try
            {
                saveDocument(document, outputUrl);
            }
            finally
            {
                // A failed save must not leave the hidden document open in the office.
                closeDocument(document);
            }

            document = null;
        }
        finally
        {
            if (bridge != null)
            {
                bridge.close();
            }
            bridge = null;
        }
    }

    private static VdsBridge establishConnection(int port) throws Exception
    {
        XMultiComponentFactory xMultiComponentFactory = null;
        XComponentContext xComponentContext = null;
        XConnection vdsConnection = null;
        // The office must already be listening on this host and port. For example, port 2002 gives
        // socket,host=localhost,port=2002,tcpNoDelay=1, and tcpNoDelay=1 turns off Nagle batching
        // on the socket.
        String connectString = "socket,host=localhost,port=" + port + ",tcpNoDelay=1";
        // The name depends only on the port, so every call on one port uses the same name; that is
        // why a bridge already registered under it is disposed below.
        String bridgeName = "libreConverterBridge_" + port;
        XBridge vdsBridge = null;
        XComponent vdsBridgeComponent = null;
        try
        {
            // A local component context is bootstrapped on every call and is used only to create
            // the connector and the bridge factory.
            xComponentContext = Bootstrap.createInitialComponentContext(null);
            xMultiComponentFactory = xComponentContext.getServiceManager();
            XConnector connector = UnoRuntime.queryInterface(XConnector.class,
                    xMultiComponentFactory.createInstanceWithContext("com.sun.star.connection.Connector", xComponentContext));
            vdsConnection = connector.connect(connectString);
            XBridgeFactory bridgeFactory = UnoRuntime.queryInterface(XBridgeFactory.class,
                    xMultiComponentFactory.createInstanceWithContext("com.sun.star.bridge.BridgeFactory", xComponentContext));
            // Dispose a leftover bridge registered under the same name before creating a new one
            vdsBridge = bridgeFactory.getBridge(bridgeName);
            if (vdsBridge != null)
            {
                vdsBridgeComponent = UnoRuntime.queryInterface(XComponent.class, vdsBridge);
                if (vdsBridgeComponent != null)
                {
                    vdsBridgeComponent.dispose();
                }
                vdsBridgeComponent = null;
            }
            vdsBridge = null;
            // urp is the UNO remote protocol. The null instance provider means this side exports
            // no objects to the office and only fetches them.
            vdsBridge = bridgeFactory.createBridge(bridgeName, "urp", vdsConnection, null);
            VdsBridge officeBridge = new VdsBridge();
            officeBridge.bridge = vdsBridge;
            officeBridge.connection = vdsConnection;
            // The bridge's XComponent view is kept in the returned holder next to the bridge and
            // the connection.
            officeBridge.bridgeComponent = UnoRuntime.queryInterface(XComponent.class, vdsBridge);
            return officeBridge;
        }
        finally
        {
            xMultiComponentFactory = null;
            xComponentContext = null;
            vdsConnection = null;
            connectString = null;
            bridgeName = null;
            vdsBridge = null;
            vdsBridgeComponent = null;
        }
    }

    private static XDesktop acquireDesktop(XBridge bridge) throws Exception
    {
        // The office exports its remote service manager under StarOffice.ServiceManager. The
        // Desktop must be created with that manager's DefaultContext, not the local bootstrap
        // context, so it lives in the office process.
        XMultiComponentFactory xMultiComponentFactory = UnoRuntime.queryInterface(XMultiComponentFactory.class,
                bridge.getInstance("StarOffice.ServiceManager"));
        XPropertySet xMultiComponentFactoryProperties = UnoRuntime.queryInterface(XPropertySet.class, xMultiComponentFactory);
        Object defaultContext = xMultiComponentFactoryProperties.getPropertyValue("DefaultContext");
        XComponentContext xComponentContext = UnoRuntime.queryInterface(XComponentContext.class, defaultContext);
        Object desktopInstance = xMultiComponentFactory.createInstanceWithContext("com.sun.star.frame.Desktop", xComponentContext);
        XDesktop desktop = UnoRuntime.queryInterface(XDesktop.class, desktopInstance);
        return desktop;
    }

    private static XComponent openDocument(XDesktop desktop, String url) throws Exception
    {
        XComponent document = null;
        XComponentLoader loader = UnoRuntime.queryInterface(XComponentLoader.class, desktop);
        // Hidden keeps the document out of any visible window, and ReadOnly opens it without
        // editing rights. The _blank target with search flags 0 creates a new frame for each load.
        PropertyValue[] loadProperties = new PropertyValue[2];
        loadProperties[0] = new PropertyValue();
        loadProperties[0].Name = "Hidden";
        loadProperties[0].Value = new Boolean(true);
        loadProperties[1] = new PropertyValue();
        loadProperties[1].Name = "ReadOnly";
        loadProperties[1].Value = new Boolean(true);
        document = loader.loadComponentFromURL(url, "_blank", 0, loadProperties);
        return document;
    }

    private static void saveDocument(XComponent document, String outputUrl) throws Exception
    {
        // storeToURL writes a copy to outputUrl and leaves the loaded document bound to its input
        // URL, which lets a read-only document be exported.
        XStorable storable = UnoRuntime.queryInterface(XStorable.class, document);
        PropertyValue[] storeProperties = new PropertyValue[3];

        storeProperties[0] = new PropertyValue();
        // Overwrite replaces an existing file at outputUrl. writer_pdf_Export is the Writer PDF
        // filter, so the input must load as a Writer text document.
        storeProperties[0].Name = "Overwrite";
        storeProperties[0].Value = new Boolean(true);
        storeProperties[1] = new PropertyValue();
        storeProperties[1].Name = "FilterName";
        storeProperties[1].Value = "writer_pdf_Export";

        // FilterData is a nested PropertyValue array read by the PDF filter. Lossless compression
        // with no resolution reduction keeps images at their original quality.
        PropertyValue[] filterData = new PropertyValue[2];
        filterData[0] = new PropertyValue();
        filterData[0].Name = "UseLosslessCompression";
        filterData[0].Value = new Boolean(true);
        filterData[1] = new PropertyValue();
        filterData[1].Name = "ReduceImageResolution";
        filterData[1].Value = new Boolean(false);
        storeProperties[2] = new PropertyValue();
        storeProperties[2].Name = "FilterData";
        storeProperties[2].Value = filterData;

        storable.storeToURL(outputUrl, storeProperties);
    }

    private static void closeDocument(XComponent document) throws Exception
    {
        XCloseable closeable = UnoRuntime.queryInterface(XCloseable.class, document);
        if (closeable != null)
        {
            // close(true) passes ownership to any listener that vetoes closing, so the document
            // still closes once that veto ends. Components without XCloseable fall back to
            // dispose.
            closeable.close(true);
        }
        else
        {
            document.dispose();
        }
    }

    public static void main(String[] args) throws Exception
    {
        int port = 2002;
        System.out.println("init");
        init(port);

        // Each iteration opens its own bridge and writes output0.pdf through output9999.pdf from
        // the same input file.
        for (int i = 0; i < 10000; i++)
        {
            System.out.println("convert");
            convert(port, "file:///c:/test/input.docx", "file:///c:/test/output" + i + ".pdf");
        }
    }
}
