package inferno.vis.rend;

/**
 * Filter for rendering agents with their display orientation.
 *
 */
public class RendAgentVehicle$DISPLAY_ORIENT
{

}
