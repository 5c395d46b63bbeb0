/*
 * Detects whether another copy of a named program is already running on this machine, using a lock
 * file that records a port and a local socket server that replies with the instance name.
 * findRunningInstance reads the recorded port, probes localhost ports upward from it, and returns
 * true if a listener replies with this instance's name. Otherwise it deletes the lock file and
 * starts a background listener that binds a free port and rewrites the file. Each later probe from
 * another copy triggers the callback on the Swing event thread, and unlock removes the lock file.
 */
package common.base;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class AppInstanceController {

    private final String instanceName;
    private final int initialPort;
    private final LookupCallback callback;
    private static Logger log= Logger.getLogger(AppInstanceController.class);

    public AppInstanceController(String instanceName, int initialPort, LookupCallback callback) {
        this.instanceName=instanceName;
        this.initialPort=initialPort;
        this.callback=callback;
    }

    public boolean findRunningInstance() {
        boolean runned=false;
        boolean finded=false;
        int port=initialPort;

        File f=getLockFile();
        if (f.exists()) {
            try {
                // readFirstLine yields null for an empty file, which Integer.valueOf rejects with
                // NumberFormatException, so the start port stays initialPort.
                String str=Files.readFirstLine(f, Charsets.ISO_8859_1);

                try {
                    Integer tmp=Integer.valueOf(str);
                    // A value above 0xFFFF is ignored, which keeps initialPort.
                    if ((tmp!=null) && (tmp<=0xFFFF))
                        port=tmp;
                } catch(NumberFormatException ex) {
                    log.error("Not a port number in the lock file", ex);
                }
            } catch(IOException ex) {
                log.error("Can't read port from the lock file", ex);
            }

            boolean run=true;
            // Stops at the first port with no readable answer, at a port that answers with this
            // name, or once the port reaches 0xFFFF; any other name moves on to the next port.
            // Example: the lock file says 5001, 5001 answers a different name and 5002 refuses, so
            // binding later starts at 5002.
            while (run && (port<0xFFFF)) {
                String tmpStr=acquire(port);

                if (tmpStr==null)
                    run=false;
                else if (instanceName.equals(tmpStr)) {
                    finded=true;
                    run=false;
                } else
                    port++;
            }
        }

        if (finded)
            runned=true;
        else {
            // Without a match the existing lock file is removed before the listener writes a new
            // one.
            if (f.exists())
                f.delete();

            setProgramLock(port);
        }

        return runned;
    }

    private File getLockFile() {
        // The path depends on AppParams.dataDir, which throws until the data directory has been
        // set.
        return new File(AppParams.dataDir(), "config/."+instanceName);
    }

    public void unlock() {
        File f=getLockFile();
        if (f.exists())
            f.delete();
    }

    private void setProgramLock(final int portToBind) {
        new Thread("AppInstanceControllerThread") {

            @Override
            public void run() {
                ServerSocket serverSocket=null;
                boolean run=true;
                boolean bound=false;
                int port=portToBind;

                // Tries ports upward from the requested one until a bind succeeds, then writes the
                // bound port to the lock file so later probes start there.
                while (run && (port<0xFFFF)) {
                    try {
                        serverSocket=new ServerSocket(port);

                        bound=true;
                        run=false;

                        try {
                            Files.write(String.valueOf(port), getLockFile(), Charsets.ISO_8859_1);
                        } catch (IOException ex) {
                            log.error("Can't write the lock file", ex);
                        }
                    } catch (IOException ex) {
                        log.warn("Can't create server socket", ex);
                        port++;
                    }
                }

                // If every port up to 0xFFFF failed, the thread ends with no listener and no lock
                // file written.
                if (!bound)
                    return;

                run=true;
                while (run) {
                    Socket s=null;
                    OutputStream os=null;
                    try {
                        // Serves connections one at a time in a loop with no exit: each client
                        // receives the instance name as one line, then the stream is closed.
                        s=serverSocket.accept();
                        os=s.getOutputStream();

                        PrintStream ps=new PrintStream(os);
                        ps.println(instanceName);

                        // Queues the callback so it runs on the Swing event thread rather than on
                        // this listener thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                callback.lookedUp();
                            }
                        });
                    } catch(IOException ex) {
                        log.error("Client socket error", ex);
                    }
                    finally {
                        if (os!=null) {
                            try {
                                os.close();
                                os=null;
                            } catch (IOException ex) {
                                log.error("Can't close socket output stream", ex);
                            }
                        }
                    }
                }
            }
        }.start();

    }

    /**
     * Returns the first line sent by a listener on the given localhost port, or null when nothing
     * accepts the connection or the read fails.
     */
    private String acquire(int port) {
        String tmpStr=null;
        Socket s=null;
        InputStream is=null;
        try {
            s=new Socket("localhost", port);
            try {
                is=s.getInputStream();
                BufferedReader br=new BufferedReader(new InputStreamReader(is));
                tmpStr=br.readLine();
            } catch(IOException ex) {
                log.error("Socket on port "+port+" read error", ex);
            }
        } catch(IOException ex) {
            // ignore
        } finally {
            if (is!=null) {
                try {
                    is.close();
                    is=null;
                } catch (IOException ex) {
                    log.error("Can't close socket input stream");
                }
            }

            if (s!=null) {
                try {
                    s.close();
                    s=null;
                } catch (IOException ex) {
                    log.error("Can't close acquired socket", ex);
                }
            }
        }

        return tmpStr;
    }

    public interface LookupCallback {
        void lookedUp();
    }
}
