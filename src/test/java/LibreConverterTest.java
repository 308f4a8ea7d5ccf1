/*
 * Tests the converter against a headless office started once for the whole class. startOffice
 * launches soffice with its own profile and socket listener, then polls LibreConverter.init until
 * it connects. stopOffice ends the office and its child processes after all tests have run. Every
 * test shares that office and the WORK directory. The tests check the PDF header of the output,
 * the exception types for a missing input and a failed store, and that a failed store leaves the
 * office's count of open documents unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.NoConnectException;
import com.sun.star.container.XEnumeration;
import com.sun.star.frame.Desktop;
import com.sun.star.frame.XDesktop2;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

/**
 * Runs the converter against a headless office of its own, on a port other than 2002 and with its
 * own profile under target/, so a user's office is never touched.
 */
public class LibreConverterTest
{
    /**
     * The office listens on this port, and every test and openDocuments connect to it.
     */
    private static final int PORT = 2003;
    private static final Path WORK = new File("target/converter-test").getAbsoluteFile().toPath();
    /**
     * Stays null until startOffice launches the process; stopOffice resets it, so a second call to
     * stopOffice does nothing.
     */
    private static Process office = null;

    @BeforeClass
    public static void startOffice() throws Exception
    {
        Files.createDirectories(WORK);
        office = new ProcessBuilder("soffice", "--headless", "--norestore",
                "-env:UserInstallation=" + WORK.resolve("profile").toUri(),
                "--accept=socket,host=localhost,port=" + PORT + ",tcpNoDelay=1;urp;")
                .redirectErrorStream(true).redirectOutput(WORK.resolve("office.log").toFile()).start();
        // The first start builds the profile, which takes a while.
        long deadline = System.currentTimeMillis() + 120000;
        // Each failed connect waits 500 ms and retries until the 120 s deadline has passed, then
        // rethrows the last NoConnectException; any other exception ends the loop at once.
        while (true)
        {
            try
            {
                LibreConverter.init(PORT);
                return;
            }
            catch (NoConnectException e)
            {
                if (System.currentTimeMillis() > deadline)
                {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopOffice() throws Exception
    {
        if (office != null)
        {
            // soffice is a script that starts the office as a child, so the children go too.
            office.descendants().forEach(ProcessHandle::destroy);
            office.destroy();
            office.waitFor();
        }
        office = null;
    }

    @Test
    public void initReturnsWhenTheOfficeAnswers() throws Exception
    {
        LibreConverter.init(PORT);
    }

    @Test(expected = NoConnectException.class)
    public void initThrowsWhereNothingListens() throws Exception
    {
        int freePort = 0;
        // Binding port 0 lets the system pick a free port, and closing the socket releases it, so
        // nothing should be listening there when init runs.
        try (ServerSocket socket = new ServerSocket(0))
        {
            freePort = socket.getLocalPort();
        }
        LibreConverter.init(freePort);
    }

    @Test
    public void convertWritesPdfAndReusesTheBridgeName() throws Exception
    {
        Path input = WORK.resolve("input.txt");
        Files.write(input, "Converted by the test\n".getBytes(StandardCharsets.UTF_8));
        // The second pass checks that converting again on the same port still produces a PDF.
        for (int i = 0; i < 2; i++)
        {
            Path output = WORK.resolve("output" + i + ".pdf");
            // Deleting first makes the check read a file written by this pass, not one left by an
            // earlier run.
            Files.deleteIfExists(output);
            LibreConverter.convert(PORT, input.toUri().toString(), output.toUri().toString());
            // A PDF starts with the ASCII bytes "%PDF-"; an output shorter than five bytes makes
            // the String constructor throw instead of failing the assertion.
            assertEquals("%PDF-", new String(Files.readAllBytes(output), 0, 5, StandardCharsets.US_ASCII));
        }
    }

    /**
     * The fully qualified name is needed because the bare name would mean
     * java.lang.IllegalArgumentException.
     */
    @Test(expected = com.sun.star.lang.IllegalArgumentException.class)
    public void convertThrowsForMissingInput() throws Exception
    {
        LibreConverter.convert(PORT, WORK.resolve("missing.docx").toUri().toString(),
                WORK.resolve("missing.pdf").toUri().toString());
    }

    @Test
    public void convertClosesTheDocumentWhenSavingFails() throws Exception
    {
        Path input = WORK.resolve("input.txt");
        Files.write(input, "Not saved\n".getBytes(StandardCharsets.UTF_8));
        // Counting before the call means documents already open in the shared office don't affect
        // the comparison.
        int before = openDocuments();
        try
        {
            // A regular file stands where the output folder should be, so the store fails.
            LibreConverter.convert(PORT, input.toUri().toString(), input.toUri() + "/output.pdf");
            fail("the store should fail");
        }
        catch (com.sun.star.io.IOException e)
        {
        }
        assertEquals(before, openDocuments());
    }

    /**
     * Opens a separate bridge from a new local context to the office, then walks the desktop's
     * component enumeration to count what it holds open.
     */
    private static int openDocuments() throws Exception
    {
        XComponentContext local = Bootstrap.createInitialComponentContext(null);
        Object remote = UnoUrlResolver.create(local).resolve(
                "uno:socket,host=localhost,port=" + PORT + ";urp;StarOffice.ComponentContext");
        XDesktop2 desktop = Desktop.create(UnoRuntime.queryInterface(XComponentContext.class, remote));
        XEnumeration documents = desktop.getComponents().createEnumeration();
        int count = 0;
        while (documents.hasMoreElements())
        {
            documents.nextElement();
            count++;
        }
        return count;
    }
}
