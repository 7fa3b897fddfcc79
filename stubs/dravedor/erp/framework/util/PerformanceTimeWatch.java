/*
 * Stand-in for the maker's framework (no registry serves it): measures the elapsed time per name
 * and logs it.
 */
package dravedor.erp.framework.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class PerformanceTimeWatch {

    private static final Logger log = Logger.getLogger(PerformanceTimeWatch.class);
    private static final Map<String, Long> starts = new ConcurrentHashMap<>();
    private static final Map<String, Long> elapsed = new ConcurrentHashMap<>();

    public static void start(String name) {
        starts.put(name, System.nanoTime());
    }

    public static void stop(String name) {
        Long start = starts.remove(name);
        if (start != null) {
            elapsed.put(name, (System.nanoTime() - start) / 1000000);
        }
    }

    public static void print() {
        elapsed.forEach((name, millis) -> log.info(String.format("%s：%s ms", name, millis)));
    }
}
