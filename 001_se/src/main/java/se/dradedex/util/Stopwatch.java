package se.dradedex.util;

public class Stopwatch {

    /**
     * lastSample is the getMillis value printed by the previous printDelta.
     */
    private long startTime = 0, millis = 0, lastSample = 0; 
    private boolean running = false;
    private String label = "";

    public Stopwatch() {
    }

    public Stopwatch(String l) {
        label = l + ": ";
    }

    /**
     * Start the stopwatch
     */
    public synchronized Stopwatch start() {
        // Starting while running keeps the original start time.
        if (!isRunning()) {
            startTime = System.currentTimeMillis();
            running = true;
        }
        return this;
    }

    /**
     * Stop the stopwatch
     */
    public synchronized Stopwatch stop() {
        if (isRunning()) {
            // Time adds up across start and stop pairs.
            millis += System.currentTimeMillis()- startTime;
            running = false;
        }
        return this;
    }

    /**
     * Reset the stopwatch or rather start from scratch
     */
    public synchronized Stopwatch reset() {
        // Leaves running unchanged; a running watch measures from now with the total cleared.
        startTime = System.currentTimeMillis();
        millis = 0;
        return this;
    }

    /**
     * @return Total number of measured milliseconds
     */
    public synchronized long getMillis() {
        if (isRunning())
            return (System.currentTimeMillis()- startTime)+millis;
        else
            return millis;
    }

    /**
     * Shared stopwatch used by trace()
     */
    private static Stopwatch stopwatch;

    /**
     * A print debugging method that prints the caller's stack line
     * and the time since the first call
     */
    public static String trace() {
        // Created and started on the first call, so the first trace shows close to zero.
        if (stopwatch == null) {
            stopwatch = new Stopwatch();
            stopwatch.start();
        }
        StackTraceElement[] elem = Thread.currentThread().getStackTrace();
        // Index 0 is getStackTrace and 1 is trace, so 2 is the caller.
        StackTraceElement last = elem[2];
        String s = " at "+last.getClassName()+"."+last.getMethodName()+"("+
                last.getFileName()+":"+last.getLineNumber()+") "+stopwatch;
        System.out.println(s);
        return s;
    }

    /**
     * @return Prettyprint the milliseconds as minutes and seconds
	 *
     */
    @Override
	public synchronized String toString() {
        long millis = getMillis();
        // E.g. 125500 ms gives 125.5 s, 2 minutes, and "2m 5.5s".
        float secs = (float)millis/1000;
        int mins = (int)secs/60;
        secs -= 60*mins;
        return label+ (mins>0 ? (mins + "m " ) : "") + secs + "s";
    }
        
    public void print() {
        System.out.println(this);
    }

    public void printDelta(String msg) {
    	long current = getMillis();
    	// lastSample starts at 0, so the first call prints the whole elapsed time.
    	long deltaMillis = current - lastSample;
    	lastSample = current;
    	float secs = (float)deltaMillis/1000;
    	int mins = (int)secs/60;
    	secs -= 60*mins;
        System.out.println(label + msg + ": " + (mins>0 ? (mins + "m " ) : "") + secs + "s");
    }

    public synchronized boolean isRunning() {
        return running;
    }

}
