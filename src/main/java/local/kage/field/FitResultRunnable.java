/*
 * Stores a MainActivity, two ints, two double arrays, three strings and a LutLab.Report, and
 * forwards them in constructor order to one static MainActivity method whenever run() is called.
 */
package local.kage.field;

public final class FitResultRunnable implements Runnable {
    public final MainActivity activity;
    public final int pairs;
    public final double[] inputs;
    public final double[] targets;
    public final String cube;
    public final LutLab.Report report;
    public final String name;
    public final String error;
    public final int size;

    /**
     * Ints are copied by value at construction; the arrays, strings and report are kept as
     * references, so later changes to the arrays are visible inside run().
     */
    public FitResultRunnable(MainActivity activity, int pairs, double[] inputs, double[] targets, String cube, LutLab.Report report, String name, String error, int size) {
        this.activity = activity;
        this.pairs = pairs;
        this.inputs = inputs;
        this.targets = targets;
        this.cube = cube;
        this.report = report;
        this.name = name;
        this.error = error;
        this.size = size;
    }

    @Override
    public final void run() {
        // No work happens here; each call to run() passes the same stored values again.
        MainActivity.fitDone(this.activity, this.pairs, this.inputs, this.targets, this.cube, this.report, this.name, this.error, this.size);
    }
}
