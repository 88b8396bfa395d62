/*
 * Stores a MainActivity, two ints, two double arrays, a String, a LutLab.Report and a
 * RecipeLibrary.Recipe, and passes them in constructor order to one static MainActivity method
 * when run() is called.
 */
package local.kage.field;

public final class RecipeFitRunnable implements Runnable {
    public final MainActivity activity;
    public final int pairs;
    public final double[] inputs;
    public final double[] targets;
    public final String cube;
    public final LutLab.Report report;
    public final RecipeLibrary.Recipe recipe;
    public final int size;

    /**
     * Only the two ints are copied by value; the other objects are held by reference until run()
     * uses them.
     */
    public RecipeFitRunnable(MainActivity activity, int pairs, double[] inputs, double[] targets, String cube, LutLab.Report report, RecipeLibrary.Recipe recipe, int size) {
        this.activity = activity;
        this.pairs = pairs;
        this.inputs = inputs;
        this.targets = targets;
        this.cube = cube;
        this.report = report;
        this.recipe = recipe;
        this.size = size;
    }

    @Override
    public final void run() {
        // Each run() call forwards the same eight stored values.
        MainActivity.recipeFitDone(this.activity, this.pairs, this.inputs, this.targets, this.cube, this.report, this.recipe, this.size);
    }
}
