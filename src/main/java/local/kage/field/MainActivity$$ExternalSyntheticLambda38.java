/*
 * Keeps fourteen values for later use: a MainActivity, a String, seven double arrays, four ints
 * and one double. Calling run() hands them in constructor order to one static MainActivity method.
 */
package local.kage.field;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda38 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ double[] f$2;
    public final /* synthetic */ double[] f$3;
    public final /* synthetic */ double[] f$4;
    public final /* synthetic */ double[] f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ int f$7;
    public final /* synthetic */ double[] f$8;
    public final /* synthetic */ double f$9;
    public final /* synthetic */ double[] f$10;
    public final /* synthetic */ double[] f$11;
    public final /* synthetic */ int f$12;
    public final /* synthetic */ int f$13;

    /**
     * The parameters are not grouped by type, so the field order interleaves arrays, ints and the
     * double. The lone double and the four ints are fixed at construction, while the seven arrays
     * stay shared references.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda38(MainActivity mainActivity, String text, double[] first, double[] second, double[] third, double[] fourth, int i, int j, double[] fifth, double d, double[] sixth, double[] seventh, int k, int m) {
        this.f$0 = mainActivity;
        this.f$1 = text;
        this.f$2 = first;
        this.f$3 = second;
        this.f$4 = third;
        this.f$5 = fourth;
        this.f$6 = i;
        this.f$7 = j;
        this.f$8 = fifth;
        this.f$9 = d;
        this.f$10 = sixth;
        this.f$11 = seventh;
        this.f$12 = k;
        this.f$13 = m;
    }

    @Override
    public final void run() {
        // The argument list must follow the field order f$0 to f$13 exactly, because several
        // neighbouring parameters share a type and a swap would still compile.
        MainActivity.$r8$lambda$dfStXpFQVmWm628ENX6qGXOuFQE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13);
    }
}
