/*
 * Thrown when SnapshotWriter cannot delete an existing file; it carries the writer so the handler
 * can reach its filename.
 */
package inferno.io;

public class SnapshotWriter$SnapshotWriterInitException extends Exception {

    private static final long serialVersionUID = 1L;
    final SnapshotWriter writer;

    public SnapshotWriter$SnapshotWriterInitException(SnapshotWriter writer, String message, Throwable cause) {
        super(message, cause);
        this.writer = writer;
    }
}
