/*
 * Holds one candidate method with one score slot per Java parameter; overallScore sums them, so
 * scores 0 and 1 give 1, lower being better, and every slot must be filled first or the sum fails
 * on null.
 */
package app.rpc;

import java.lang.reflect.Method;

/** A method and how well each of its parameters fits the call's arguments. */
class MethodMatch {
    private Method method;
    private ConversionScore[] scores;

    MethodMatch(Method method) {
        this.method = method;
        this.scores = new ConversionScore[method.getParameterTypes().length];
    }

    static Method method(MethodMatch match) {
        return match.method;
    }

    static ConversionScore[] scores(MethodMatch match) {
        return match.scores;
    }

    ConversionScore overallScore() {
        int total = 0;
        for (int i = 0; i < scores.length; i++)
            total += scores[i].score;
        return new ConversionScore(total);
    }
}
