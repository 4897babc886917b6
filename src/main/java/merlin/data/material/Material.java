/*
 * Represents a named surface material: an IMatAttrs holding per-channel colors and textures, plus
 * a physical width and height that scale texture coordinates. Mutators replace state and then call
 * changedEvt to notify listeners. There are two persistence paths. Java serialization writes a
 * version int, then attributes, width and height, and readObject reads them back in that order.
 * save and load use an XML property file, and loadProps upgrades older files step by step through
 * PropVersion before any values are read. makeImagesHashable and surrogateEquals compare materials
 * by value instead of by image identity.
 */
package merlin.data.material;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IAdvancedMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.MatUtil;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * A named material with surface attributes and a physical size.
 */
public class Material extends NamedMerlinObj implements ICompElement, IAdvancedMaterial, ISurrogate {
    private static final long serialVersionUID = 1L;
    
    //
    // Properties
    //
    
    private static final TypedProp<Integer> PROP_VERSION = TypedProps.newProp("version", 0);
    
    private static final TypedProp<String> PROP_MAT_NAME = TypedProps.newProp("name", String.class);
    /**
     * The 1 m defaults are used by the two-argument constructor and, during legacy migration, as
     * the fallback size converted into the file's old unit.
     */
    private static final TypedProp<UnitDouble> PROP_WIDTH =
            TypedProps.newProp("width", UnitDouble.class, new UnitDouble(1, SI.METER));
    private static final TypedProp<UnitDouble> PROP_HEIGHT =
            TypedProps.newProp("height", UnitDouble.class, new UnitDouble(1, SI.METER));

    /** Information now stored in width and height. */
    @Deprecated  // used to load old format
    private static final TypedProp<String> PROP_UNITS = TypedProps.newProp("length_unit", SI.METER.toString());
    
    /**
     * Only NAME is listed, which matches getProperty and setProperty handling that key alone.
     */
    public static final PropertyDefs<Material> ALL_PROPS = new PropertyDefs<>(
            Material.class,
            List.of(),
            NAME
            );


    //
    // State
    //
    /** Length along the texture's U axis. */
    private UnitDouble width;
          
    /** Length along the texture's V axis. */
    private UnitDouble height;
    
    /**
     * Per-channel colors and textures; setImages can replace it only when it is a MatAttrs.
     */
    private IMatAttrs attributes;
    
    
    
    public Material(String matName, IMatAttrs attributes) {
        // Gives a 1 m by 1 m material.
        this(matName, attributes, PROP_WIDTH.defVal, PROP_HEIGHT.defVal);
    }
            
    public Material(String matName, IMatAttrs attributes, UnitDouble width, UnitDouble height) {
        super(matName);
        this.attributes = attributes;
        this.width = width;
        this.height = height;
    }
    
    @Override
    public Material clone() {
        return (Material)super.clone();
    }

    /**
     * Returns a copy of this Material with images in Attributes replaced
     * with copies that are all hashable and equality-comparable (instead of their
     * default equality checking identity).
     */
    public HashMaterial makeImagesHashable() {
        Material mat = (Material)clone();
        // Only the clone's attributes are replaced, so this material keeps its original images
        // while the result serves as a key.
        mat.attributes = MatUtil.makeImagesHashable(attributes);
        return new HashMaterial(mat);
    }

    /**
     * Returns the images of all channels that have a texture, in channel order.
     */
    public List<IImage> getImages() {
        // Channels are visited in MatChannel declaration order and untextured ones are skipped, so
        // this list lines up with what setImages expects.
        List<IImage> res = new ArrayList<>();
        for (MatChannel channel : MatChannel.values()) {
            Texture tex = attributes.getTexture(channel);
            if (tex != null) {
                res.add(tex.image);
            }
        }
        return res;
    }
    
    /**
     * Lets caller replace the images of the textured channels with substitutes.
     * @param images New images, in channel order
     */
    public void setImages(List<IImage> images) throws IOException 
    {
        // An empty list leaves the material unchanged. Images beyond the number of textured
        // channels are ignored.
        if (images.isEmpty()) {
            return;
        }
        
        // applyTexture is available only on MatAttrs, so other attribute implementations are left
        // as they are without any error.
        if (!(this.attributes instanceof MatAttrs)) {
            return;
        }
        
        int i = 0;
        MatAttrs newAttrs = (MatAttrs) attributes;
        for (MatChannel channel : MatChannel.values()) 
        {
            // The textured channels are read from the original attributes, not from newAttrs, so
            // the channel-to-image pairing follows the order that getImages produced.
            Texture tex = this.attributes.getTexture(channel);
            if (tex == null) {
                continue;
            }
            IImage newImage = images.get(i++);
            // Only the image changes; mode, wrapping, border color and UV set are copied from the
            // old texture. For example, with two textured channels, images[0] goes to whichever
            // comes first in MatChannel order.
            newAttrs = newAttrs.applyTexture(
                    channel, 
                    new Texture(
                            newImage, 
                            tex.mode, 
                            tex.wrapS, 
                            tex.wrapT, 
                            tex.borderColor, 
                            tex.uvSet));
        }
        
        this.attributes = newAttrs;
        // A single change event is sent after all channels are replaced.
        changedEvt();
    }
    
    public void setAttributes(IMatAttrs a) {
        this.attributes = a;
        changedEvt();
    }

    @Override
    public IMatAttrs getAttributes() {
        return attributes;
    }
    
    public UnitDouble getWidth() {
        return width;
    }

    protected void setWidth(UnitDouble width) {
        this.width = width;
        changedEvt();
    }

    public UnitDouble getHeight() {
        return height;
    }

    protected void setHeight(UnitDouble height) {
        this.height = height;
        changedEvt();
    }
    
    /** Quickly set size with fewer change messages. */
    public void setSize(UnitDouble width, UnitDouble height) {
        // Uses exact equals, not the epsilon comparison, and fires at most one change event for
        // both dimensions together.
        if (!this.width.equals(width) || !this.height.equals(height)) {
            this.width = width;
            this.height = height;
            changedEvt();
        }        
    }
    
    public boolean isValid() 
    {
        // Untextured channels are ignored, so a material without textures is valid. The first
        // invalid image makes the result false.
        for (MatChannel channel : MatChannel.values()) 
        {
            Texture tex = attributes.getTexture(channel); 
            if (tex != null) 
            {
                if (!tex.image.isValid()) {
                    return false;
                }
            }
        }
        
        return true;
    }
    

    /**
     * Returns an RGB copy of <tt>image</tt>, or null if <tt>image</tt> is null.
     */
    public static BufferedImage makeSafe(BufferedImage image) {
        if (image == null) {
            return null;
        }
        
        // Redrawing into TYPE_INT_RGB gives an image of the same size with no alpha channel.
        BufferedImage res = new BufferedImage(
                image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = res.createGraphics();
        g.drawImage(image, null, 0, 0);
        g.dispose();
        
        return res;
    }

    @Override
    public String toString() {
        StringBuffer res = new StringBuffer("[[Texture]");
        res.append("name=");
        res.append(getName());
        res.append(" ");
        for (MatChannel channel : MatChannel.values())  
        {
            // Unsupported channels are left out of the text. Supported ones show their color and
            // texture when present.
            if (!MatUtil.isSupported(attributes, channel)) {
                continue; // is an unsupported channel
            }
            
            Color color = attributes.getColor(channel);
            Texture tex = attributes.getTexture(channel);
            res.append(channel.name());
            res.append(": ");
            if (color != null) {
                res.append("color=");
                res.append(color.toString());
                res.append(" ");
            }
            if (tex != null) {
                res.append("tex=");
                // Only the last path component of the image file is shown.
                res.append(new File(tex.image.getFilename()).getName());
                res.append(" ");
            }
        }

        res.append("]");

        return res.toString();
    }

    
    //
    // Serialization
    //
    
    private static final int CURR_VERISON = 1;
    
    private void writeObject(ObjectOutputStream os) throws IOException 
    {
        // The version int comes first so that readObject can consume it before the objects. The
        // value is not checked yet.
        os.writeInt(CURR_VERISON);
        // Texture.PROP_CACHE_IN_STREAM is set on the stream so that, as the message says, textures
        // are saved with the material. Without it, only a warning is printed and writing
        // continues.
        if (os instanceof IPropertySet) {
            ((IPropertySet)os).set(Texture.PROP_CACHE_IN_STREAM, true);
        } else {
            System.err.println(
                    "Texture not saved with material: ObjectOutputStream was not an IPropertySet.");
        }
        // This order must stay in step with readObject.
        os.writeObject(attributes);
        os.writeObject(width);
        os.writeObject(height);
    }
    
    private void readObject(ObjectInputStream is) 
            throws IOException, ClassNotFoundException 
    {

        // The version is read to advance the stream past it, even though nothing depends on it.
        @SuppressWarnings("unused")
        int ver = is.readInt();
        attributes = (IMatAttrs) is.readObject();
        width = (UnitDouble) is.readObject();
        height = (UnitDouble) is.readObject();
    }
    
    
    //
    // File IO
    //
    
    public void save(File dir, String filename) throws IOException {
        TeciProps props = new TeciProps();
 
        props.set(PROP_MAT_NAME, getName());
        // The ordinal of the newest PropVersion is stored, so loadProps skips every migration step
        // for files written here.
        props.set(PROP_VERSION, PropVersion.curr().ordinal());
        props.set(PROP_WIDTH, getWidth());
        props.set(PROP_HEIGHT, getHeight());
        
        // Image paths are written relative to dir, and load resolves them against the same dir.
        getAttributes().save(
                props, 
                image -> FilenameManager.getRelativeFilename(dir, new File(image.getFilename()), false));
        
        File file = new File(dir, filename);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            props.storeToXML(os, null);
        } catch (Throwable t) {
            if (t instanceof IOException) {
                throw (IOException)t;
            }
            throw new IOException(t);
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Throws an {@link IOException}.
     * @param filename The file from which to load
     */
    public static Material load(File dir, String filename) throws IOException {
        // The properties come back already migrated to the current format.
        TeciProps props = loadProps(new File(dir, filename));
        
        String name = props.getString(PROP_MAT_NAME);
        // A file without a stored name falls back to the first part that
        // FilenameManager.splitFilename returns for the file name.
        if (name == null) {
            name = FilenameManager.splitFilename(filename)[0];
        }
        UnitDouble width = props.getUnitDouble(PROP_WIDTH);
        UnitDouble height = props.getUnitDouble(PROP_HEIGHT);

        IMatAttrs attr = IMatAttrs.load(
                props, 
                (String textureF) -> {
                    // Texture paths are resolved against dir, mirroring the relative paths that
                    // save writes.
                    File f = FilenameManager.resolveFile(
                            dir, textureF, false);
                    return ImageManager.getImage(f.getAbsolutePath(), 3, 0);
                }
                );

        return new Material(name, attr, width, height);
    }
    
    /**
     * Loads {@link java.util.Properties} from an <tt>XML</tt> file while automatically 
     * adjusting for previous format changes. 
     * @param file The file from which to load
     */
    private static TeciProps loadProps(File file) throws IOException {
        // try-with-resources closes the input stream on every path.
        try (InputStream is = new FileInputStream(file)) 
        {
            TeciProps props = new TeciProps();
            props.loadFromXML(is);
            
            // -- Update according to version:
            int ver = props.getInt(PROP_VERSION);
            // Version-0 files stored width and height as plain numbers in the unit named by
            // length_unit. They are rewritten as UnitDouble values and the old key is removed. For
            // example, with unit code "1" (foot) and no width, the width becomes 1 m converted to
            // feet, about 3.2808 ft.
            if (ver < PropVersion.VERSION_0001.ordinal()) 
            {
                String name = FilenameManager.splitFilename(file.getName())[0];
                props.set(PROP_MAT_NAME, name);
                
                Unit unit = getLenUnit(props);
                double width = props.getDouble(
                        (String) PROP_WIDTH.key, PROP_WIDTH.defVal.getValue(unit));
                double height = props.getDouble(
                        (String) PROP_HEIGHT.key, PROP_HEIGHT.defVal.getValue(unit));

                props.set(PROP_WIDTH, new UnitDouble(width, unit));
                props.set(PROP_HEIGHT, new UnitDouble(height, unit));
                props.remove(PROP_UNITS);
                
                props.set(PROP_VERSION, PropVersion.curr().ordinal());
                
                // Old files implied a diffuse texture named after the file and a white diffuse
                // color, so both are written explicitly.
                props.set("diffuse.tex", 
                        FilenameManager.splitFilename(file.getName())[0]);
                
                // --Migrate to solid colors
                IMatAttrs.DIFFUSE_COLOR.save(props, f -> "", Color.WHITE);
            }
            if (ver < PropVersion.VERSION_0002.ordinal()) 
            {            
                // --Migrate to specular channel
                IMatAttrs.SPECULAR_COLOR.save(props, f -> "", IMatAttrs.SPECULAR_COLOR.defVal);
            }
            
            return props;
        }
    }
    
    /**
     * Resolves the legacy length_unit string. A missing value, "0", an unparseable string or a
     * non-length unit all give meters, the last two with a printed message. "1" gives feet.
     * Otherwise the string is parsed as a unit, and a unit compatible with meters, such as cm, is
     * returned as is.
     */
    private static Unit getLenUnit(TeciProps props) {
        String unitStr = props.getString(PROP_UNITS);
        if (unitStr == null) {
            return SI.METER;
        }
        
        // Legacy numeric unit codes
        if (unitStr.equals(Integer.toString(0))) {
            return SI.METER;
        } else if (unitStr.equals(Integer.toString( 1))) {
            return NonSI.FOOT;
        }
        
        try {
            Unit unit = Unit.valueOf(unitStr);
            
            if (UnitDouble.areCompatible(unit, SI.METER)) {
                return unit;
            } else {
                String msg = String.format(Intl.intl("Incompatible unit: %s"), unitStr);
                System.err.println(msg);
            }
        } catch (IllegalArgumentException e) {
            String msg = String.format(Intl.intl("Unrecognized unit: %s"), unitStr);
            System.err.println(msg); 
        }

        return SI.METER;
    }
    
    
    @Override
    public Object getProperty(Object key) 
    {
        // Keys are compared by identity with NAME.
        if (key == NAME) {
            return getName();
        } else {
            // Any other key reports NOT_SUPPORTED rather than null.
            return NOT_SUPPORTED;
        }
    }
    
    @Override
    public <T> void setProperty(Object key, T val) {
        // Keys other than NAME are ignored without error.
        if (key == NAME) {
            setName((String)val);
        } 
    }

    @Override
    public PropertyDefs<Material> getAllLocalProperties() {
        return ALL_PROPS;
    }
    
    
    @Override
    public Set<Object> getPropTypes(int flags) {
        // The flags argument does not affect the result.
        return ALL_PROPS.props();
    }
    
    /**
     * Requires the exact same class, matching names, width and height within 1e-12, and equal
     * attributes. Only this side's images are made hashable before the comparison with the other
     * material's attributes.
     */
    public boolean surrogateEquals(Object obj) {
        if (obj == this) {
            return true;
        }
        
        if (obj == null || obj.getClass().equals(getClass()) == false) {
            return false;
        }
        
        Material other = ((Material)obj);
        return (
                this.getName().equals(other.getName())
                && this.width.epsilonEquals(other.width, 1e-12)
                && this.height.epsilonEquals(other.height, 1e-12)
                && MatUtil.makeImagesHashable(this.attributes)
                        .equals(other.attributes)
                );
    }

    @Override
    public IAdvancedMaterial clone_2() {
        // Delegates to clone.
        return this.clone();
    }

    /** Versions of the saved material file format. */
    enum PropVersion {
        VERSION_0000,
        /** Width and height stored with their unit. */
        VERSION_0001,
        /** Added Specular color. */
        VERSION_0002;
        
        /** The version written when saving. */
        public static PropVersion curr() {
            // The last constant is current, so saved versions are ordinals. New versions must be
            // appended at the end, and existing constants must never be reordered.
            return values()[values().length -1];
        }
    }
}
