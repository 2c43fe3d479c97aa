/*
 * Loads two native libraries and wraps a native solver so that measurement tasks are submitted
 * asynchronously and their results come back through a callback. A fixed Java pool serializes each
 * MeaResult and calls createTask, which returns a native task id. Result threads poll
 * processResult and map each finished id back to the caller's record id through idMapping. The
 * callback, solverPtr and isRunning are shared by both sides, and calls go initialize, then
 * submitTask, then shutdown or release, which close also reaches.
 */
package cn.edu.evmenex.mlserver.jni;

import cn.edu.evmenex.data.MLResult;
import cn.edu.evmenex.data.MeaResult;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * JNI-based Java API to load ambiguity reducing module.
 *
 */
public class AmbiSolver implements AutoCloseable {
	
	static {
		// getResource("") gives a jar: URL when packaged and a file: URL when run from class
		// directories; for any other protocol no library is loaded here.
		URL url = AmbiSolver.class.getResource("");
		String protocol = url.getProtocol();
		if ("jar".equals(protocol)) {
			InputStream in;
			String filePath = null;
			try {
				
				in = AmbiSolver.class.getResourceAsStream("/lib/AmbiSolver.dll");
				filePath = System.getProperty("java.io.tmpdir") + File.separator + "AmbiSolver.dll";
		        File dll = new File(filePath);
		        FileOutputStream out = new FileOutputStream(dll);
		        byte[] buf = new byte[1024];  
		        int i;
		        try {
		        	while ((i = in.read(buf)) != -1)
		            {
		                out.write(buf, 0, i);     
		            }
		        } finally {
		        	in.close();
		            out.close();
		        }
		        System.load(dll.getAbsolutePath());
		        
		        in = AmbiSolver.class.getResourceAsStream("/lib/AmbiSolverJni.dll");
				filePath = System.getProperty("java.io.tmpdir") + File.separator + "AmbiSolverJni.dll";
		        dll = new File(filePath);
		        out = new FileOutputStream(dll);
		        try {
		        	while ((i = in.read(buf)) != -1)
		            {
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
			System.load(new File(URI.create(ClassLoader.getSystemResource("lib/AmbiSolver.dll").toString())).getPath());
			System.load(new File(URI.create(ClassLoader.getSystemResource("lib/AmbiSolverJni.dll").toString())).getPath());
		}   
        
        
	}
	
	/**
	 * Called from submit pool threads, result threads and the submitting caller's thread. A null
	 * result covers rejected input, a failed createTask, and a null or unparsable native result.
	 */
	public static interface ProcessFinishedCallback{
		public void processFinished(int id, MLResult result);
	}
	
	/**
	 * Parameters for AmbiSolver initialization.
	 */
	public static class SolverParams{
		/**
		 * Sizes the Java submit pool; solverWorker goes to initializeSolver as the native thread
		 * count, and callbackWorker sets how many result threads poll. All three must be positive.
		 */
		public int submitWorker;
		
		public int solverWorker;
		public int callbackWorker;
		
		public int maxOutputCount;
		public float minReliability;
		public float globalSearchSpacing;
		public int memoryPoolSize;
		
		public int maxAntennas;
		public int maxResponses;
		public int maxLocalSearchSize;
		
		public float localMaximumGapRatio;
		public float lsDistanceRatio;
		public float lsTargetAccuracy;
		public int lsOversampling;
		
		public float resultOutputGap;
	}
	
	/**
	 * Native handle, 0 when none is held; hasSolver makes sure it is fetched only once until
	 * release frees it.
	 */
	private long solverPtr = 0;
	private boolean hasSolver = false;
	
	private volatile boolean isRunning = false;
	/**
	 * Maps a native task id to the caller's record id; each entry lives from createTask until its
	 * callback has run.
	 */
	private ConcurrentHashMap<Long, Integer> idMapping = new ConcurrentHashMap<>();
	private ProcessResultThread[] threads = new ProcessResultThread[0];
	
	private ProcessFinishedCallback callback;
	
	private ExecutorService executors;
	
	private class ProcessResultThread extends Thread{
		
		private int timeoutMs = 0;
		private long currentTaskId;
		
		ProcessResultThread(String processName, int timeoutMs){
			this.setName(processName);
			this.timeoutMs = timeoutMs;
		}
		
		@Override
		public void run() {
			try {
				while (isRunning) {
					// The native processResult writes currentTaskId when it hands back a result,
					// so -1 afterwards means nothing was delivered, and the loop polls again after
					// rechecking isRunning.
					currentTaskId = -1;
					byte[] ret = processResult(solverPtr, timeoutMs);
					if (currentTaskId == -1) {
						continue;
					}
					// The submitter maps the id right after createTask returns; shutdown drains the
					// submitters and joins this thread before it clears the mapping.
					while (!idMapping.containsKey(currentTaskId)) {
						Thread.sleep(1);
					}
					int recordId = idMapping.get(currentTaskId);
					try {
						if (ret == null) {
							callback.processFinished(recordId, null);
						} else {
							// real result
							try {
								MLResult result = MLResult.parseFrom(ret);
								callback.processFinished(recordId, result);
							} catch (InvalidProtocolBufferException e) {
								e.printStackTrace();
								callback.processFinished(recordId, null);
							}
						}
					} catch (RuntimeException e) {
						// A failing callback costs its own result only.
						e.printStackTrace();
					}
					
					idMapping.remove(currentTaskId);
				}
			} catch (Exception e) {
				// An interrupt during the wait, or any exception outside the callback guard, ends
				// this result thread.
				e.printStackTrace();
			}
		}
		
		private native byte[] processResult(long solverPtr, int timeoutms);
	}
	
	public void getSolver() {
		if (this.hasSolver == false) {
			this.solverPtr = getNativeSolver();
			this.hasSolver = true;
		}
	}
	
	public boolean initialize(SolverParams para, ProcessFinishedCallback callback) {
		return initialize(para, 0, callback);
	}
	
	/**
	 * Fails without starting anything when already running, when para is null, or when a worker
	 * count is not positive, though the native solver is obtained first. With submitWorker 2,
	 * solverWorker 4 and callbackWorker 3, the native side gets 4 threads, ProcessThread-0 to
	 * ProcessThread-2 start polling, and a 2-thread pool with an unbounded queue runs submissions.
	 */
	public boolean initialize(SolverParams para, int timeoutMs, ProcessFinishedCallback callback) {
		if (this.isRunning) {
			return false;
		}
		if (this.hasSolver == false) {
			this.solverPtr = getNativeSolver();
			this.hasSolver = true;
		}
		if (para == null) {
			return false;
		}
		if (para.submitWorker <= 0 || para.solverWorker <= 0 || para.callbackWorker <= 0) {
			return false;
		}
		isRunning = initializeSolver(solverPtr, para.solverWorker, para);
		if (isRunning) {
			this.callback = callback;
			threads = new ProcessResultThread[para.callbackWorker];
			for (int i = 0;i < para.callbackWorker;i++) {
				threads[i] = new ProcessResultThread("ProcessThread-"+i, timeoutMs);
				threads[i].start();
			}
			executors = new ThreadPoolExecutor(para.submitWorker, para.submitWorker, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new ThreadFactoryBuilder().setNameFormat("AmbiSolver-Pool-%d").build());
		}
		return isRunning;
	}
	
	public void sayHello() {
		sayHello(solverPtr);
	}
	
	public void submitTask(final int recordId, final MeaResult mea, final float[][] antennas, final float lambda) {
		submitTask(recordId, mea, antennas, lambda, false, false);
	}
	public void submitTask(final int recordId, final MeaResult mea, final float[][] antennas, final float lambda, final boolean isHemisphere) {
		submitTask(recordId, mea, antennas, lambda, isHemisphere, false);
	}
	
	/**
	 * Without a callback, as before initialize or after shutdown, the record is dropped silently.
	 * When the solver is not running, the record is reported as null on the caller's thread.
	 * Otherwise the work is queued and this returns at once.
	 */
	public void submitTask(final int recordId, final MeaResult mea, final float[][] antennas, final float lambda, final boolean isHemisphere, final boolean omitTdoa) {
		
		if (callback == null) {
			return;
		}
		if (!isRunning) {
			callback.processFinished(recordId, null);
			return;
		}
		executors.execute(new Runnable() {
			
			@Override
			public void run() {
				// At least two antenna rows with a first row of three values are required;
				// otherwise the record is reported as null without reaching the solver.
				if (antennas.length < 2 || antennas[0].length!=3) {
					callback.processFinished(recordId, null);
					return;
				}
				byte[] meas = mea.toByteArray();
				long taskId = createTask(solverPtr, meas, antennas, lambda, isHemisphere, omitTdoa);
				if (taskId != -1) {
					idMapping.put(taskId, recordId);
				} else {
					callback.processFinished(recordId, null);
				}
			}
		});
	}
	
	
	/**
	 * Clearing isRunning first turns later submitTask calls into null results and lets each result
	 * thread leave its loop after its current poll. The pool is then drained so every queued
	 * createTask finishes before shutdownSolver. The native handle is kept, so initialize may run
	 * again.
	 */
	public void shutdown() {
		if (isRunning) {
			isRunning = false;
			executors.shutdown();
			try {
				while (!executors.awaitTermination(10, TimeUnit.MILLISECONDS)) {
					
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			shutdownSolver(solverPtr);
			// The result threads leave the solver before it is freed.
			try {
				for (ProcessResultThread thread : threads) {
					thread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			executors = null;
			callback = null;
			idMapping.clear();
		}
	}
	
	/**
	 * Afterwards solverPtr is 0 and hasSolver is false, so a later getSolver or initialize obtains
	 * a new native solver.
	 */
	public void release() {
		shutdown();
		if (this.hasSolver == true) {
			this.hasSolver = false;
			releaseSolver(this.solverPtr);
			this.solverPtr = 0;
		}
	}
	
	public boolean isInitialized() {
		return isRunning;
	}
	
	@Override
	public void close() throws Exception {
		release();
	}

	private native long getNativeSolver();
	private native void sayHello(long solverPtr);
	private native boolean initializeSolver(long solverPtr, int threadNum, SolverParams params);
	private native long createTask(long solverPtr, byte[] meas,float[][] antennas, float lambda, boolean isSpherical, boolean noTdoa);
	private native void shutdownSolver(long solverPtr);
	private native void releaseSolver(long solverPtr);

}
