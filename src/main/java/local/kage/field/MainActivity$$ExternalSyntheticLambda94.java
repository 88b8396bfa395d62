/*
 * Stores a MainActivity, two ints, two double arrays, a String, a LutLab.Report and a
 * RecipeLibrary.Recipe, and passes them in constructor order to one static MainActivity method
 * when run() is called.
 */
package local.kage.field;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda94 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ double[] f$2;
    public final /* synthetic */ double[] f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ LutLab.Report f$5;
    public final /* synthetic */ RecipeLibrary.Recipe f$6;
    public final /* synthetic */ int f$7;

    /**
     * Only the two ints are copied by value; the other objects are held by reference until run()
     * uses them.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda94(MainActivity mainActivity, int i, double[] first, double[] second, String text, LutLab.Report report, RecipeLibrary.Recipe recipe, int j) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = first;
        this.f$3 = second;
        this.f$4 = text;
        this.f$5 = report;
        this.f$6 = recipe;
        this.f$7 = j;
    }

    @Override
    public final void run() {
        // Each run() call forwards the same eight stored values.
        MainActivity.$r8$lambda$ECVdYCis6fM_OHULOfn8kCZdkq8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
