/*
 * Stores a MainActivity, two ints, two double arrays, three strings and a LutLab.Report, and
 * forwards them in constructor order to one static MainActivity method whenever run() is called.
 */
package local.kage.field;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda20 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ double[] f$2;
    public final /* synthetic */ double[] f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ LutLab.Report f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ int f$8;

    /**
     * Ints are copied by value at construction; the arrays, strings and report are kept as
     * references, so later changes to the arrays are visible inside run().
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda20(MainActivity mainActivity, int i, double[] first, double[] second, String text, LutLab.Report report, String secondText, String thirdText, int j) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = first;
        this.f$3 = second;
        this.f$4 = text;
        this.f$5 = report;
        this.f$6 = secondText;
        this.f$7 = thirdText;
        this.f$8 = j;
    }

    @Override
    public final void run() {
        // No work happens here; each call to run() passes the same stored values again.
        MainActivity.$r8$lambda$d57k9dXcx3zFrIr4FGmFfHFbmMk(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
