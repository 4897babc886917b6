package inferno.sim;

/**
 * Produces a camera's next pose for one time step.
 */
public interface CameraAgent$IModifier {
    CameraAgent$UpdatePacket modify(KB kb, double d, CameraAgent agent);
}
