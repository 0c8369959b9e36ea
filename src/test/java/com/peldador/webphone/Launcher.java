package com.peldador.webphone;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Starts the app in its host, Robolectric, as Android does: {@code ./run.sh [URI] [STEP...]} (README.md).
 * The first argument, when it is a URI such as {@code tel:+1 555}, is the data of the launch intent;
 * each further argument is one step of the page or the user (see {@link Phone#step}). After the launch
 * and after each step it prints what the app did. Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final String SEPARATOR = "\u001f";

    public static void main(String[] args) {
        // The test below runs in Robolectric's own class loader, so the arguments go there as a property.
        System.setProperty("launcher.args", String.join(SEPARATOR, args));
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String joined = System.getProperty("launcher.args", "");
        List<String> args = joined.isEmpty() ? List.of() : Arrays.asList(joined.split(SEPARATOR, -1));
        boolean uri = !args.isEmpty() && args.get(0).matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*");
        System.out.println("== launch " + (uri ? args.get(0) : "from the launcher icon"));
        Phone phone = new Phone(uri ? args.get(0) : null);
        phone.launched.forEach(System.out::println);
        for (String step : args.subList(uri ? 1 : 0, args.size())) {
            System.out.println("== " + step);
            phone.step(step).forEach(System.out::println);
        }
    }
}
