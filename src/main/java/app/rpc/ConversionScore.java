package app.rpc;

/** How well a JSON value fits a Java type: lower is better. */
public class ConversionScore {
    public static final ConversionScore EXACT = new ConversionScore(0);
    public static final ConversionScore CONVERTED = new ConversionScore(1);
    /** A parameter filled in by a converter: it fits whatever the call holds. */
    public static final ConversionScore ANY = EXACT;

    public final int score;

    public ConversionScore(int score) {
        this.score = score;
    }
}
