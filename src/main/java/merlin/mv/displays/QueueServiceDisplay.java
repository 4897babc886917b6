/*
 * Shows a queue service as a circle-point marker whose label text is empty and placed at the
 * service location.
 */
package merlin.mv.displays;

import merlin.data.egress.scripting.queues.QueueService;

import thunderheadeng.scene3d.nativebuffered.TextRenderer;

public class QueueServiceDisplay extends ACirclePointDisplay<QueueService>
{
	private final QueueService d_service;
	public QueueServiceDisplay(MerlinDispProps props, QueueService service, TextRenderer text)
	{
		super(props,text, service);
		d_service = service;
		// Runs after d_service is assigned, since updateTextLocation reads that field.
		update();
	}
	
	@Override
	public String getLabelText()
	{
		return "";
	}

	@Override
	public void updateTextLocation()
	{
		d_text.setLocation(d_service.getLocation(), null);
	}
}
