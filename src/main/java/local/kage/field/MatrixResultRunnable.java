/*
 * Keeps fourteen values for later use: a MainActivity, a String, seven double arrays, four ints
 * and one double. Calling run() hands them in constructor order to one static MainActivity method.
 */
package local.kage.field;

public final class MatrixResultRunnable implements Runnable {
    public final MainActivity activity;
    public final String cube;
    public final double[] matrix;
    public final double[] master;
    public final double[] red;
    public final double[] green;
    public final int preset;
    public final int size;
    public final double[] blue;
    public final double gamma;
    public final double[] inputs;
    public final double[] targets;
    public final int pairs;
    public final int curved;

    /**
     * The parameters are not grouped by type, so the field order interleaves arrays, ints and the
     * double. The lone double and the four ints are fixed at construction, while the seven arrays
     * stay shared references.
     */
    public MatrixResultRunnable(MainActivity activity, String cube, double[] matrix, double[] master, double[] red, double[] green, int preset, int size, double[] blue, double gamma, double[] inputs, double[] targets, int pairs, int curved) {
        this.activity = activity;
        this.cube = cube;
        this.matrix = matrix;
        this.master = master;
        this.red = red;
        this.green = green;
        this.preset = preset;
        this.size = size;
        this.blue = blue;
        this.gamma = gamma;
        this.inputs = inputs;
        this.targets = targets;
        this.pairs = pairs;
        this.curved = curved;
    }

    @Override
    public final void run() {
        // The argument list must follow the field order exactly, because several
        // neighbouring parameters share a type and a swap would still compile.
        MainActivity.matrixDone(this.activity, this.cube, this.matrix, this.master, this.red, this.green, this.preset, this.size, this.blue, this.gamma, this.inputs, this.targets, this.pairs, this.curved);
    }
}
