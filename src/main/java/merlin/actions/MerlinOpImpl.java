/*
 * Adapts a BiConsumer into an operation whose run passes app and data straight to it.
 */
package merlin.actions;

import java.util.function.BiConsumer;

import merlin.MerlinApp;
import merlin.data.MerlinData;

public class MerlinOpImpl extends AMerlinOp {
	public final BiConsumer<MerlinApp, MerlinData> impl;

	public MerlinOpImpl(BiConsumer<MerlinApp, MerlinData> impl) {
		this.impl = impl;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		impl.accept(app, data);
	}
}
