/*
 * Creates the native-backed results api and its views; newView chooses the view class by ViewType.
 */
package results;

import results.api.IApi;
import results.api.IView;
import results.api.ViewType;
import results.nativebuffered.Api;
import results.nativebuffered.mv.ModelView;
import results.nativebuffered.session.SessionMediator;

import thunderheadeng.gui.Mediator;

/**
 * Makes the results api and its views, on top of the native results viewer.
 */
public class DefaultResultsFactory {
	public IApi newApi() {
		return new Api();
	}
	
	/**
	 * Makes a view of the given type.
	 * @param type the kind of view
	 * @param mediator a mediator made by the api's newMediator
	 * @return the view, not yet connected
	 */
	public IView newView(ViewType type, Mediator mediator) {
		switch(type) {
			case MODELVIEW:
				// The cast needs a SessionMediator, otherwise it throws ClassCastException;
				// MODELVIEW is the only type handled, and any other type throws
				// IllegalArgumentException.
				return new ModelView((SessionMediator)mediator);
			default:
				throw new IllegalArgumentException("Unknown view type: " + type);
		}
	}
}
