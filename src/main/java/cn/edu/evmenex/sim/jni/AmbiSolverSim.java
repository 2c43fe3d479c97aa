/*
 * Wraps a native simulator reached through an opaque handle. The static block loads the native
 * library; initialize creates the handle once and pushes parameters. genSimulateData sends a
 * 3-element coordinate and parses the returned bytes as a MeaResult, and release frees the handle.
 * hasSimulator guards each native call after loading, so calls after release return false or null.
 */
package cn.edu.evmenex.sim.jni;

import cn.edu.evmenex.data.MeaResult;
import cn.edu.evmenex.mlserver.jni.AmbiSolver;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

public class AmbiSolverSim implements AutoCloseable {
    /**
     * Valid only while hasSimulator is true.
     */
    private long simPtr;
    private boolean hasSimulator = false;

    /**
     * Passed whole to setNativeParams; the native side reads these public fields.
     */
    public static class SimParams {
        public float[][] antArray;
        public int master;
        public int channel;
        public int respCount;
        public float successProb;
        public float relNoise;
        public float phaseNoise;
        public float timeNoise;
        public float distanceNoise;
        public float phaseSigmaNoise;
        public float timeSigmaNoise;
        public float disSigmaNoise;
        public long seed;
    }

    static {
        // The protocol of AmbiSolver's resource location tells whether the classes run from a jar
        // or from a directory.
        URL url = AmbiSolver.class.getResource("");
        String protocol = url.getProtocol();
        if ("jar".equals(protocol)) { // 如果是jar包内部加载
            try {
                InputStream in = AmbiSolver.class.getResourceAsStream("/lib/AmbiSolverSim.dll");
                // System.load needs a real file path, so the library is copied out of the jar into
                // the temp directory first. Failures are only printed, and later native calls then
                // throw UnsatisfiedLinkError.
                String filePath = System.getProperty("java.io.tmpdir") + File.separator + "AmbiSolverSim.dll";
                System.out.println(filePath);
                File dll = new File(filePath);
                FileOutputStream out = new FileOutputStream(dll);
                byte[] buf = new byte[1024];
                int i;
                try {
                    while ((i = in.read(buf)) != -1) {
                        out.write(buf, 0, i);
                    }
                } finally {
                    in.close();
                    out.close();
                }
                System.load(dll.getAbsolutePath());
            } catch (Exception e) {
                System.err.println("load jni error! " + e);
            }
        } else if ("file".equals(protocol)) {
            System.load(new File(URI.create(ClassLoader.getSystemResource("lib/AmbiSolverSim.dll").toString())).getPath());
        }
    }

    public boolean initialize(SimParams para) {

        if (para == null) {
            return false;
        }
        // The handle is created once and reused; a repeated initialize only pushes new parameters.
        if (!hasSimulator) {
            simPtr = getSimulator();
            hasSimulator = true;
        }
        return setNativeParams(simPtr, para);
    }
    public boolean setSimulatorParams(SimParams para) {
        if (hasSimulator && para != null) {
            return setNativeParams(simPtr, para);
        } else {
            return false;
        }
    }
    public MeaResult genSimulateData(float[] tagCoord) {
        if (hasSimulator && tagCoord.length == 3) {
            byte[] data = generateSimData(simPtr, tagCoord);
            try {
                // A parse failure is printed and yields null, as does a missing handle or a
                // coordinate whose length is not 3.
                return MeaResult.parseFrom(data);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public void release() {
        // Idempotent: the flag prevents freeing the same handle twice.
        if (hasSimulator) {
            releaseSimulator(simPtr);
            hasSimulator = false;
        }
    }

    @Override
    public void close() throws Exception {
        release();
    }

    private native long getSimulator();

    private native boolean setNativeParams(long simPtr, SimParams para);

    private native byte[] generateSimData(long simPtr, float[] tagCoord);

    private native void releaseSimulator(long simPtr);

}
