/*
 * Stand-in for the maker's database library (no registry serves it): what a comparison reports;
 * callers override the methods that they need.
 */
package info.dravedor.got.merge;

public class ProgressMonitorAdapter {

    public void onWorked(String tableId, String tableName, String message) {
    }

    public void onException(Throwable e) {
    }

    public void onComplete() {
    }
}
