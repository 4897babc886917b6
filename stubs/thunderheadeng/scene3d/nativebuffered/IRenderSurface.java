// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Component;

/** A surface the renderer draws on. */
public interface IRenderSurface {
	/** Makers of graphics adapters. */
	enum Adapter {
		UNKNOWN,
		NVIDIA,
		AMD,
		INTEL
	}

	/** What is known of the graphics library behind a surface. */
	class OpenGLInfo {
		public final String vendor;
		public final String renderer;
		public final String version;
		public final String shadingLanguageVersion;

		public OpenGLInfo(String vendor, String renderer, String version, String shadingLanguageVersion) {
			this.vendor = vendor;
			this.renderer = renderer;
			this.version = version;
			this.shadingLanguageVersion = shadingLanguageVersion;
		}

		@Override
		public String toString() {
			return "Vendor: " + vendor + "\nRenderer: " + renderer + "\nVersion: " + version
					+ "\nShading language: " + shadingLanguageVersion;
		}
	}

	/** What a surface supports, for choosing preferences. */
	class SurfPrefs {
		public final boolean shaders;
		public final boolean vertexBuffers;
		public final int maxMultisamples;

		public SurfPrefs(boolean shaders, boolean vertexBuffers, int maxMultisamples) {
			this.shaders = shaders;
			this.vertexBuffers = vertexBuffers;
			this.maxMultisamples = maxMultisamples;
		}
	}

	/** The component the surface shows in. */
	Component getComponent();

	Adapter getAdapter();

	OpenGLInfo getOpenGLInfo();
}
