/*
 * Declares the contract for a time-series data source: update reloads it, getLastModified reports
 * when its input changed, and getTimes supplies the time indices that getVtkDataAt accepts.
 */
package inferno.io.fdsout;

import java.io.IOException;
import java.io.Serializable;

import vtk.vtkDataObject;

public interface DataFinder {
    void update() throws IOException;
    long getLastModified();

    DataFinder.Quantity[] getQuantities();
    Float[] getTimes();

    vtkDataObject getVtkDataAt(int timeIndex);

    String getSourceFile();

    /**
     * Describes one output quantity by its solver name, display name and unit; equality is by
     * object identity.
     */
    public static class Quantity implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String fdsName, friendlyName, unit;

        public Quantity(String fdsName, String friendlyName, String unit) {
            this.fdsName = fdsName;
            this.friendlyName = friendlyName;
            this.unit = unit;
        }

        @Override
        public String toString() {
            return String.format("DataFinder.Quantity[name=%s,fdsName=%s,unit=%s]", friendlyName, fdsName, unit);
        }
    }
}
