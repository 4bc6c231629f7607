/*
 * Stand-in for the speech SDK's recognition result (the SDK is outside code and not rebuilt here).
 * It holds the readings the recognizer made of what was said: exactly one reading is a confident
 * result, several are alternatives to pick from, none means the speech was not understood.
 */
package ru.yandex.speechkit;

import java.util.ArrayList;
import java.util.List;

public class Recognition {

    /** One reading of what was said. */
    public static class Hypothesis {
        private final String text;

        Hypothesis(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private final Hypothesis[] results;

    Recognition(String[] readings) {
        results = new Hypothesis[readings.length];
        for (int i = 0; i < readings.length; i++) {
            results[i] = new Hypothesis(readings[i]);
        }
    }

    public boolean isResultConfident() {
        return results.length == 1;
    }

    /** The best reading: the first one. */
    public Hypothesis getResult() {
        return results.length == 0 ? null : results[0];
    }

    public Hypothesis[] getAllResults() {
        return results.clone();
    }

    public List<String> asList() {
        List<String> texts = new ArrayList<String>();
        for (Hypothesis result : results) {
            texts.add(result.getText());
        }
        return texts;
    }
}
