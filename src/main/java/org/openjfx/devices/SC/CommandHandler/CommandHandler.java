package org.openjfx.devices.SC.CommandHandler;

import java.util.StringTokenizer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;

/**
 * Fixed image for each handler type on each command node.
 * 
 * You have to call getGfx() to get the image with actual state of the command node 
 * AND FOR EVERY NEW STATE. An ImageView is get not an Image
 * 
 *
 */
public class CommandHandler {
// --------------------------------- Attributes of the command handler  -------------------------------------------
	private int handlerNr = 0;
	private int aspects = 0;
	private int numOuts = 0;
	/**
	 * SC handler type as passed in; it is stored and returned but not used to pick graphics.
	 */
	private int type = 0;
	/**
	 * Output colour codes parsed from the command name; set by getName() and null for handler 0.
	 */
	private String[] colors;

    public StringProperty name = new SimpleStringProperty("");
    public StringProperty gfx = new SimpleStringProperty("");
    /**
     * Resource path of the background graphic, empty when the factory gives none for this handler
     * number.
     */
    private final StringProperty bkgGfx = new SimpleStringProperty("");
    /**
     * Holds the group built by loadImage(); getGfx() needs loadImage() to have run first.
     */
    public ObjectProperty<Node> gfxProperty = new SimpleObjectProperty<>(null);    

    private final ShiftCommander data;
    
    /**
     * The graphic and background paths depend only on handlerNr; -1 is passed to the factory as
     * the second argument.
     */
    public CommandHandler(ShiftCommander data, int handlerNr, int aspects, int numOuts, int type) {
           this.data = data;
           this.handlerNr = handlerNr;
           this.aspects = aspects;
           this.numOuts = numOuts;
           this.type = type;
           // Set the handler image path for the handler number
           gfx.setValue(CommandGfxFactory.getCommandGfx(handlerNr, -1));
           // and set background image (i.e. RT graphic ) for some handlers
           bkgGfx.setValue(CommandGfxFactory.getBackgroundGfx(handlerNr));
    }
    
    /**
     * @return the command handler aspects
     */
    public int getAspects() {
           return aspects;
    }

    /**
     * @return the command handler number
     */
    public int getHandlerNr() {
           return handlerNr;
    }
    
    /**
     * @return the number of outputs
     */
    public int getNumOuts() {
           return numOuts;
    }
   
    /**
    * @return the SC handler type
    */
    public int getType() {
           return type;
    }
   
       /**
     * @return the Shift Commander device object
     */
    public ShiftCommander getDevice() {
           return data;
    }

    /**
    * After creating the handler object you have to read the command name from SC Controller
    * @return the command name that can be seen or edited by an operator
    */
    public String getName() {

           // The controller is asked only while the name is empty, so a name read once is cached
           // together with its colours.
           if (this.name.get().isEmpty()) {
                  if (handlerNr == 0) {
                        // Handler 0 = no handler
                        name.setValue("");
                        colors = null;
                        return name.getValue();
                  }
                  // Read the name of the command from controller
                  System.out.print(handlerNr);
                  // The reply has the form "name|colour|colour...", one colour per output after
                  // the name.
                  StringTokenizer tok = new StringTokenizer(data.recvCommandName(handlerNr),"|");
                  int colorcnt = 0;
                  // An empty reply leaves name and colors unset, so the controller is asked again
                  // on the next call.
                  if (tok.countTokens() == 0) 
                     return "";
                  // A reply holding only a name gives an empty colour array, so every output falls
                  // back to white.
                  if (tok.countTokens() > 1)
                     // used command names have always the color at the end of the string
                     colorcnt = tok.countTokens() - 1;
                  colors = new String[colorcnt];
                  name.setValue(tok.nextToken());      	// command name in the first token 		
                  int i = 0;
                  while (tok.hasMoreTokens())
  		        	   colors[i++] = tok.nextToken();

                 
           }
    	   // The shown name is a localised text from the bundle keyed by name plus "Handler",
    	   // otherwise the raw name.
    	   if (data.getBundle().containsKey(name.getValue() + "Handler"))
    		   return data.getBundle().getString(name.getValue() + "Handler");
  		   return name.getValue();
    }

    // ---------------------------------- Color handling -----------------------------
    /**
    * @param out out 0 is the fist output of the command node
    * @param level the actual ADC value on the output
    * @return the color (red, green, yellow, blue, white) of the output LED
    */
    public Color getColor(int out, int level)
    { String color = "";

           if (name.getValue().isEmpty())
               getName();
           // This branch covers handler 0 and an empty controller reply, where colors may be null.
           if (name.getValue().isEmpty())
               // no name state
               color="ws";
           else if (out < colors.length)
        	   // right color in handler specific name
               color = colors[out];
           else
               color="ws";

           int r = 0, g = 0, b = 0;
           int factor;
           // Levels of 100 or below count as fully on and 160 or above as off; in between the
           // brightness is linear, e.g. level 130 gives (160-130)*127/60 = 63.
           if (level <= 100)
               // Output is on
               factor = 127;
           else if (level >= 160)
               // Output is off, show dimmed
               factor = 0;
           else
        	   // Transition
               factor = (160 - level) * 127 / 60;

           switch (color) {
                  // Each channel spans 128 to 255, so an off output still shows a dimmed colour
                  // rather than black.
                  case "rt":  r = 128 + factor; 
                              break;
                  case "gn":  g = 128 + factor; 
                              break;
                  case "ge":  r = g = 128 + factor; 
                              break;
                  case "bl":  b = 128 + factor; 
                              break;
                  case "ws":
                  // Unknown colour codes are drawn as white, like "ws".
                  default:    r = g = b = 128 + factor;; 
           }
           return Color.rgb(r, g, b);
   }
          
   // ----------------------------- Command handler graphic management -----------------
   // --- Load an SVG image and save the group object for later use in gfx-------------
   public void loadImage()
   {
       SVGContent content = SVGLoader.load(gfx.getValue());
       // Every handler graphic is scaled to 30x30 so all nodes share the same size.
       content.scaleTo(30,30);
       Group group = new Group();
       group.getChildren().add(content);       
       gfxProperty.setValue(group);
   }

   // Background graphic as path 
   public String getBkgImage() {
	   return this.bkgGfx.getValue();
   }
   
   /**
    * @return ImageView from snapshot, ready for plotting with plotImage()
    */
   public ImageView getGfx(){
       // A new snapshot is taken on each call so the view shows the current state of the graphic;
       // it must run on the JavaFX thread.
       return new ImageView (gfxProperty.getValue().snapshot(null, null));
   }

  
}
