package org.openjfx.programmerfx.controller;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.util.StringConverter;

import org.openjfx.devices.SC.CommandHandler.CommandGfxFactory;
import org.openjfx.devices.SC.CommandHandler.CommandHandler;
import org.openjfx.devices.SC.CommandNode;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;

public class SCOperatorController implements Initializable {

	ResourceBundle      bundle;
	SCOperator          device;
	DoubleProperty		factor;
	
	FilteredList<CommandNode> nodes;

	@FXML private TableView<CommandHandler>	switchtable;
	@FXML private TableView<CommandHandler>	signaltable;
	@FXML private TableView<CommandHandler>	lamptable;
	
	@FXML private Label     operatorname;
	@FXML private Pane 		nodeparent;
	@FXML private FlowPane 	scoperatorsettingspane;
	@FXML private TitledPane scoperatorsettings;
	@FXML private TextField modulnametext;
	@FXML private HBox      outsparent;
	@FXML private AnchorPane mainview;
	@FXML private Label     trashbin;
	@FXML private FlowPane  scnodesettingspane;
	@FXML private Button    scoperatorapply;
	@FXML private Button    removenodesbutton;
	@FXML private Button    nodeapply;
	@FXML private ChoiceBox<CommandHandler> nodetype;
	@FXML private TextField nodename;
	@FXML private Spinner<Integer> nodeaddress;
	@FXML private Spinner<Integer> nodedelayspinner;
	@FXML private CheckBox  nodeusedefault;
	@FXML private TitledPane scnodesettings;
	@FXML private TitledPane dimmsettings;
	@FXML private GridPane  dimmpane;
	@FXML private CheckBox  usedefaultdimm;
	
	@FXML private ImageView scoperatorimage;
	@FXML private StackPane parent;
	@FXML private AnchorPane anchorpane;
	
	@FXML private ImageView scoperatorimage2;
	
	Label 		 dragIndicator = null;
	CommandNode  dragNode      = null;
	Image        previewImage  = null;
	Node         selectedObject = null;
	CommandNode  selectedNode   = null;
	PseudoClass  selClass       = PseudoClass.getPseudoClass("selected");
	AnchorPane   dragView       = null;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    	bundle = rb;
    	factor = new SimpleDoubleProperty();

    	//Bindings to show or hide "Trashbin" icon
    	trashbin.translateXProperty().bind(operatorname.widthProperty().subtract(70));
    	trashbin.translateYProperty().bind(parent.heightProperty().subtract(90));
    	parent.setOnDragOver(e -> {
			if ((e.getDragboard().hasContent(CommandNode.getNodeDataFormat())) &&
			    (e.getDragboard().getTransferModes().contains(TransferMode.MOVE))) {
				trashbin.setVisible(true);
			}
			else
			    trashbin.setVisible(false);
    	});
		parent.setOnDragExited(e -> {
			trashbin.setVisible(false);
    	});
    	
    	// DragEvents for drop area (SCOperator painted as module)
		// 1. Context Menu 
		// 2. DragOver event
		// 3. DragExited event
		// 4. DragDropped event
	
		nodeparent.setOnContextMenuRequested(e -> showContextMenu(e));
		
		nodeparent.setOnDragOver(e ->
		{
			// Accept a CommandNode as dragged object
			int                outNum = 0;
			int                outPos = 0;
			int                handlerNr = 0;
		    if (e.getDragboard().hasContent(CommandNode.getNodeDataFormat()))
		    {
		    	// Get the parameters for the dragged object (CommandHandler)
		        String[] params = e.getDragboard().getString().split(":");
		        
		        // The dragboard string must be "CommandNode:<handlerNr>:<outPos>"; anything else
		        // leaves handlerNr and outPos at 0, and Integer.valueOf throws on non-numeric
		        // parts.
		        if ((params.length == 3) && (params[0].compareTo("CommandNode") == 0))
		        {
		        	handlerNr = Integer.valueOf(params[1]);
		        	CommandHandler cmdHandler = device.getDevice().getCommand(handlerNr);
		        	outNum = cmdHandler.getNumOuts();
		        	outPos = Integer.valueOf(params[2]);
		        }
		        
		        // Each output is 26 pixels wide, so a 4-output handler gives a 104-pixel
		        // indicator; outNum stays 0 when the dragboard string is not a three-part
		        // "CommandNode" entry, which yields a zero-width indicator that checkPlacement
		        // rejects.
		        int width   = 26*outNum;
		        int iOutNum = outNum;
		        
		        // Get the node, if the dragged object is a node (Drag&Drop vs. move)
		        dragNode = null;
		        // Only a MOVE drag comes from an existing node; the table rows start COPY drags
		        // with outPos -1, so no node is matched for them.
		        if (e.getDragboard().getTransferModes().contains(TransferMode.MOVE))
		        {
		        	// The matched node is stored so checkPlacement can ignore it as an obstacle
		        	// while it is moved.
		        	for (CommandNode node:nodes)
		        		if ((node.getOutPos() == outPos) && (node.getCmd().getHandlerNr() == handlerNr))
		        		{
		        			dragNode = node;
				        	trashbin.setVisible(true);
		        		}
		        }
		        
		        // (needs to be done on application thread, not from inside the drag thread)
		        Platform.runLater( () ->
		        {
			        
		            // create the label for the box graphic now, if not done yet
			        if (dragIndicator == null)
			        {
			            dragIndicator = new Label("");
			            dragIndicator.setStyle("-fx-background-color: rgba(0,0,255,0.4); -fx-border-color: blue;");
			            nodeparent.getChildren().add(dragIndicator);
			        }
			        
			        // move and scale label to current box size and location
			        dragIndicator.setMinSize(width, 194);
			        dragIndicator.setPrefSize(width, 194);
			        dragIndicator.setMaxSize(width, 194);
			        
			        // Same slot math as the drop handler and context menu: subtract the 1-pixel
			        // border and divide by the 26-pixel output width, so x = 53 maps to slot 2.
			        int x = (int)(e.getX());
			        x = x - 1;
			        x = x / 26;
			        if (checkPlacement(x, iOutNum))
			        {
				        dragIndicator.setVisible(true);
				        // Slot back to pixels: slot 2 starts at 52, plus the 1-pixel border gives
				        // a translate of 53, matching the node layout in updateNodes.
				        x = x * 26;
				        dragIndicator.setTranslateX(x + 1);
				        dragIndicator.setTranslateY(1);
			        } else
				        dragIndicator.setVisible(false);
		        });
		        
		        // Accepting both modes lets the same target take new nodes from the tables (COPY)
		        // and moved nodes (MOVE).
		        e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
		    }
			    
		});
		
		// Hide the dragIndicator if dragging outside the SCOperator area
		// This does not include the Trashbin area
		nodeparent.setOnDragExited(e -> {
	        // dragNode is reset so a later checkPlacement call no longer skips any node.
	        Platform.runLater( () -> {
				trashbin.setVisible(false);
		        if (dragIndicator != null)
			        dragIndicator.setVisible(false);
		        dragNode     = null;
	        });
        	e.consume();        
		});
		
		nodeparent.setOnDragDropped(e -> 
		{
	    	try
	    	{
		    	// Access the dropped object and create a node or move a node
		        boolean                success = false;
	
		        if (e.getDragboard().hasContent(CommandNode.getNodeDataFormat()))
		        {
		            String[] params = e.getDragboard().getString().split(":");
		            if ((params.length == 3) && (params[0].compareTo("CommandNode") == 0)) 
		            {
		            	// Get the dragged CommandHandler
		            	int cmdHandlerNr = Integer.valueOf(params[1]);
		            	int outNum       = device.getDevice().getCommand(cmdHandlerNr).getNumOuts();
		            	int outPos       = Integer.valueOf(params[2]);
		            	
		            	int x = (int)(e.getX());
				        x = x - 1;
				        x = x / 26;
				        // The slot index comes from the pointer x: one pixel of border, then 26
				        // pixels per output; for example x = 80 gives (80-1)/26 = 3, the fourth
				        // output.
				        if (checkPlacement(x, outNum))
				        {
					        if (e.getDragboard().getTransferModes().contains(TransferMode.MOVE))
					        {
			        	        for (CommandNode node:nodes)
							        if ((node.getOutPos() == outPos) && (node.getCmd().getHandlerNr() == cmdHandlerNr))
							        {
							            // The new position is absolute: first output of the
							            // operator plus the slot, with command and delay kept.
							            node.setNodeSetting(node.getCmd(), device.getFirstOut()+x, node.getDelay());
							            // Redraw the nodes
							            Platform.runLater(() -> updateNodes());
							            // Only the first matching node is moved.
							            break;
							        }
					        }
					        // A COPY drop builds a node with index -1 at the absolute output;
					        // updateNode is expected to register it with the device.
					        if (e.getDragboard().getTransferModes().contains(TransferMode.COPY))
					        {
					            CommandNode node = new CommandNode(device.getDevice().getCommand(cmdHandlerNr),
					            	                         	       -1,
					            	                         	       device.getFirstOut()+x,
					            	                         	       0);
					            // Do an "update node" for the new node
					            node.updateNode(device.getFirstOut()+x);
					        }
				        }
		            }
		        }
		        
	
		        // Report the drop result
		        Platform.runLater( () -> trashbin.setVisible(false));
		        // success is never set to true in this handler, so the drop is always reported as
		        // not completed.
		        e.setDropCompleted(success);
		        e.consume();
            }
	    	catch (Throwable t)
	    	{
	    	    // Any failure during the drop is only printed, so the drag ends without a change.
	    	    t.printStackTrace();
	    	}

		});
		
		// DragEvents for Trashbin
		// 1. DragOver event
		// 2. DragExited event
		// 3. DragDropped event
		
		trashbin.setOnDragOver(e ->
		{
			trashbin.setVisible(true);
		    if ((e.getDragboard().hasContent(CommandNode.getNodeDataFormat())) &&
		        (e.getDragboard().getTransferModes().contains(TransferMode.MOVE)))
		    {
		        trashbin.setStyle("-fx-background-color: rgba(0,0,255,0.4); -fx-background-radius: 5px; -fx-border-color: blue; -fx-border-radius: 5px;");
		        // Only MOVE is accepted here, so nodes dragged in from the tables cannot be
		        // dropped on the trashbin.
		        e.acceptTransferModes(TransferMode.MOVE);
		    }
		});
		
		// Reset the trashbin style when it is left
		trashbin.setOnDragExited(e -> 
		{
	        trashbin.setStyle("");
	        e.consume();        
		});
		
		trashbin.setOnDragDropped(e -> 
		{

	        boolean                success = false;

	        if (e.getDragboard().hasContent(CommandNode.getNodeDataFormat())) 
	        {
	            // Get the parameters for the dragged object (CommandHandler)
	            String[] params = e.getDragboard().getString().split(":");
	            
	            if ((params.length == 3) && (params[0].compareTo("CommandNode") == 0)) 
	            {
	            	int cmdHandlerNr = Integer.valueOf(params[1]);
	            	int outPos       = Integer.valueOf(params[2]);
	            			
	            	// Find the node
	                for (CommandNode node: nodes)
	                    if ((node.getCmd().getHandlerNr() == cmdHandlerNr) && (node.getOutPos() == outPos)) {
	                        device.getDevice().removeNode(node);
	                        break;
	                    }
	        	}
	        }

	        // Report the drop result
	        e.setDropCompleted(success);
	        e.consume();        

		});
		
		// Handle the apply button of the "Node" configuration panel
		nodeapply.setOnAction(e -> 
		{
		    CommandHandler newCmd    = nodetype.getSelectionModel().getSelectedItem();
		    // The node keeps its position unless a larger command no longer fits.
		    int            newOutPos = selectedNode.getOutPos();
		    int            newDelay  = 0;
		    int            newNodeIdx= nodeaddress.getValueFactory().getValue();
		    // The spinner is reset to the current index right after the edited value is read; the
		    // new value is shown again at the end.
		    nodeaddress.getValueFactory().setValue(selectedNode.getNodeIdx());
		    
		    
		    boolean        needRefresh= false;
		    
		    if (newCmd.getHandlerNr() != selectedNode.getCmd().getHandlerNr())
		    {
		        // Check if the new node has more outputs than the old one
		        needRefresh = true;
		        if (newCmd.getNumOuts() > selectedNode.getCmd().getNumOuts())
		        {
		            // Check if the new node still fits in the start position
		            int maxPos = device.getFirstOut() + device.getNumOut();
		            for (CommandNode node:nodes)
		                if ((node.getOutPos() > selectedNode.getOutPos()) && (node.getOutPos() < maxPos))
		                    maxPos = node.getOutPos();
		             // If the larger command would overlap, it is shifted left so it ends at
		             // maxPos; with maxPos 6 and 4 outputs the new start is 2. Nodes to the left
		             // are not checked.
		             if (selectedNode.getOutPos() + newCmd.getNumOuts() > maxPos)
		                 // Set a new position
		                 newOutPos = maxPos - newCmd.getNumOuts();
		        }
		    }
		    // Set new delay
		    if (nodeusedefault.selectedProperty().getValue())
		        newDelay = 0;
		    else
		        newDelay = nodedelayspinner.getValueFactory().getValue();
		    
		    if (newNodeIdx != selectedNode.getNodeIdx())
		    {
	            // Only set if there is a change in address
		        selectedNode.setNodeIdx(newNodeIdx);
		        // Addresses are stored 0-based and shown 1-based.
		        scnodesettings.setText(String.format(bundle.getString("AdrSettingsText"), newNodeIdx+1));
		    }
		    selectedNode.setNodeSetting(newCmd, newOutPos, newDelay);

		    selectedNode.setNodeName(nodename.getText());
		    
		    // Redraw the nodes if the command has changed
		    if (needRefresh)
		        updateNodes();

		    // Show the new address in the spinner
		    nodeaddress.getValueFactory().setValue(newNodeIdx);
		});
		
		// Validate 16 Byte input for names
		nodename.setOnKeyReleased(e ->
		{
			nodeapply.setDisable(!checkNameInput16(nodename));
		});
		
		// Validate 8 Byte input for names
		modulnametext.setOnKeyReleased(e ->
		{
			scoperatorapply.setDisable(!checkNameInput8(modulnametext));
		});
		
		
    }
    
    /**
     * Allows at most 8 characters from the listed set; the field turns red and false is returned
     * otherwise. An empty text is accepted.
     */
    private Boolean checkNameInput8(TextField w)
    {
        String allowedCharacters = "0123456789_ -abcdefeghijklmnopqrstuvwxyzäöüßABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜ";
        String c;
    
        String currentText = w.getText();
        if (currentText.length() > 8)
        {
            w.setStyle("-fx-background-color: red;");
            return false;
        }
        for (int i = 0; i< currentText.length(); i++)
        {
            c = currentText.substring(i,i+1);
            if (allowedCharacters.indexOf(c.charAt(0)) == -1)
            {
                w.setStyle("-fx-background-color: red;");
                return false;
            }
        }
        w.setStyle(null);
        return true;
    }
    
    /**
     * Same check as checkNameInput8 with a limit of 16 characters.
     */
    private Boolean checkNameInput16(TextField w)
    {
        String allowedCharacters = "0123456789_ -abcdefeghijklmnopqrstuvwxyzäöüßABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜ";
        String c;
    
        String currentText = w.getText();
        if (currentText.length() > 16)
        {
            w.setStyle("-fx-background-color: red;");
            return false;
        }
        for (int i = 0; i< currentText.length(); i++)
        {
            c = currentText.substring(i,i+1);
            if (allowedCharacters.indexOf(c.charAt(0)) == -1)
            {
                w.setStyle("-fx-background-color: red;");
                return false;
            }
        }
        w.setStyle(null);
        return true;
    }

    
    /**
     * Must run after initialize, since the drag and selection handlers use device and nodes set
     * here.
     */
    public void setObject(SCOperator device)
	{
    	this.device = device;
       	// nodes is the device's own list, so changes made through the device show up here and
       	// trigger the listener below.
       	nodes = device.getNodes();

    	// Add Image
    	String url = device.getDeviceImageUrl();
    	if (!url.isEmpty())
    	{
        	// Each ImageView gets its own Image from a fresh resource stream.
        	scoperatorimage.setImage(new Image(getClass().getResourceAsStream(url)));
        	scoperatorimage2.setImage(new Image(getClass().getResourceAsStream(url)));
    	}
    	
    	// Set labels for the operator
    	for (int i = 0; i < device.getNumOut(); i++)
    		((Label)(outsparent.getChildren().get(i))).setText(String.valueOf(1+i));
    	
    	// Remove the labels of unused outputs
    	outsparent.getChildren().remove(device.getNumOut(),32);
    	
    	// Draw the nodes of the SCOperator
    	updateNodes();
    	
		// Redraw the nodes when the node list changes
		nodes.addListener((ListChangeListener<Object>) l -> updateNodes());
		
    	// Set the scaling of the pane. Bind it to the window size
        // factor is a double value to set the scale of the canvas for all elements
        factor.bind(Bindings.min(mainview.widthProperty().subtract(2).divide(((Label)(outsparent.getChildren().get(0))).widthProperty().add(3)).divide(device.getNumOut()),
                                 outsparent.heightProperty().divide(196)));
        
        // Apply factor to top row
        outsparent.scaleXProperty().bind(factor);
        outsparent.scaleYProperty().bind(factor);
        // Scaling works about the centre, so shifting by (factor-1) times half the size keeps the
        // top-left corner in place; width 100 at factor 2 gives a shift of 50.
        outsparent.translateXProperty().bind( factor.multiply(outsparent.widthProperty().divide(2.0)).subtract(outsparent.widthProperty().divide(2.0)));
        outsparent.translateYProperty().bind( factor.multiply(outsparent.heightProperty().divide(2.0)).subtract(outsparent.heightProperty().divide(2.0)));
        
        // And to the node pane
        nodeparent.scaleXProperty().bind(factor);
        nodeparent.scaleYProperty().bind(factor);
        nodeparent.translateXProperty().bind( factor.multiply(nodeparent.widthProperty().divide(2.0)).subtract(nodeparent.widthProperty().divide(2.0)));
        nodeparent.translateYProperty().bind( factor.multiply(nodeparent.heightProperty().divide(2.0)).subtract(nodeparent.heightProperty().divide(2.0)));
        // Fixed size: 26 pixels per output plus a 1-pixel border on each side, and 196 pixels
        // high, matching the 194-pixel indicator plus borders.
        nodeparent.setMinSize( 2+26*device.getNumOut(), 196);
        nodeparent.setPrefSize(2+26*device.getNumOut(), 196);
        nodeparent.setMaxSize( 2+26*device.getNumOut(), 196);

        //Setup the CommandHandler tables
       	setupTable(switchtable);
       	setupTable(signaltable);
       	setupTable(lamptable);
       	
       	// Fill the CommandHandler tables
       	switchtable.setItems(device.getDevice().getCommands(0));
       	signaltable.setItems(device.getDevice().getCommands(1));
       	// Only the lamp table is sorted, by name ignoring case.
       	lamptable.setItems(device.getDevice().getCommands(2).sorted( (i1,i2)-> (i1.getName().compareToIgnoreCase(i2.getName()))));
	
		//Handle the Label for the ModuleName		
		operatorname.textProperty().bind(device.displayNameProperty());
		operatorname.setOnMouseClicked(e -> selectObject(operatorname, null));
    	
		// Handle apply button on module settings
		scoperatorapply.setOnAction(e->
		{
		    device.setName(modulnametext.getText());
	    });
		
		// Remove all nodes on command
		removenodesbutton.setOnAction(e->
		{
		    device.removeAllNodes();
		});
		
		// Select the module as default object
		selectObject(operatorname, null);
		
	}

    /**
     * Returns true if num outputs starting at the slot first (relative to the operator) are inside
     * the operator and free of other nodes.
     */
    boolean checkPlacement(int first, int num)
	{
		// Rejects negative slots, empty commands and ranges past the last output; for 16 outputs,
		// slot 14 with 3 outputs fails.
		if ((first < 0) || (num <= 0) || (first + num > device.getNumOut()))
			return false;
		// From here first is an absolute output, comparable to node.getOutPos().
		first = first + device.getFirstOut();
		
		for (CommandNode node: nodes)
		{
	        // Skip the dragged node itself, unless it is placed at its own position
	        if ((dragNode != null) && (node.getNodeIdx() == dragNode.getNodeIdx()) && (first != node.getOutPos()))
	            continue;

	        // Collision, the node starts inside the area of the node to be placed
	        if ((first <= node.getOutPos()) && (first + num > node.getOutPos()))
	            return false;

	        // Collision, the node ends inside the area of the node to be placed
	        if ((first < node.getOutPos() + node.getCmd().getNumOuts()) && (first + num >= node.getOutPos() + node.getCmd().getNumOuts()))
	            return false;

	        // Collision, the node to be placed is inside the area of a node already placed
	        if ((first > node.getOutPos()) && (first + num < node.getOutPos() + node.getCmd().getNumOuts()))
	            return false;
		}
		return true;
	}

	private void updateNodes()
	{
   		// All drawing runs on the FX thread; clearing the children also drops the drag indicator,
   		// hence its reset to null.
   		Platform.runLater(() ->
        {
	    	// Remove all nodes first
	    	nodeparent.getChildren().clear();
	    	dragIndicator = null;
	    	
            // Draw all nodes, has to be done on GUI thread
			for(CommandNode node : nodes)
			{
			    try { 
					Locale locale = Locale.getDefault();

					// Load the fxml file
					FXMLLoader loader = new FXMLLoader();
					loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
					loader.setLocation(MainWindow.class.getResource("SCNode.fxml"));
					AnchorPane nodeView = (AnchorPane) loader.load();
					nodeView.getStylesheets().add("org/openjfx/programmerfx/scbus.css");
	
					// Set the data into the controller.
					SCNodeController nodeController = loader.getController();
	

			        //Add the node to the SCoperator
					nodeparent.getChildren().add(nodeView);
					
					// Move this part (the internal area to the right position)
					nodeView.setLayoutX(1 + (node.getOutPos() - device.getFirstOut()) * 26);
					nodeView.setLayoutY(1);

			        //Handle mouse clicks to the module
					nodeView.getChildren().get(0).setOnMouseClicked(e -> selectObject(nodeView.getChildren().get(0), node));

			        nodeController.setNode(node);

	            } catch (IOException e) { e.printStackTrace(); }
			}
        });

	}
	
	//Preconfigure Drag & Drop for CommandHandler
    void setupTable(TableView t)
    {
    	//Configuration row factory for moduletable
    	t.setRowFactory(tv -> 
    	{
    		final TableRow<CommandHandler> row = new TableRow<CommandHandler>();
		    
    		// Show tooltip to see the command symbol
    	  	final Tooltip tooltip = new Tooltip();
    	  	tooltip.setStyle("-fx-background-color:rgba(255,255,255,0.8);-fx-border-color: black;-fx-text-fill:black;");
    	  	row.setTooltip(tooltip);
    	  	
    	  	// Show the Node when hovering over the command in the list
    	  	tooltip.setOnShowing(e -> 
		  	{
    	  		decorateTooltip(row);
    	  	});
			
		    // Handle Drag event of a device
		    row.setOnDragDetected(e ->
		    {
		        // Dragboard is the way, we can move the node 
		        if (row.isEmpty())
		            return;
		        
		        int idx = row.getIndex();
		        
		        // Create a dummy Node to transfer it to the drag receiver
		        Dragboard db = row.startDragAndDrop(TransferMode.COPY);
		        // A placeholder node with index -1 is put on the dragboard; the string part
		        // carries handler number and -1 as position.
		        CommandNode node  = new CommandNode(row.getItem(), -1, 0, 0);
		        node.setState(-1);
			    // Use the same clipboard format as the drop handlers of the SCOperator
		        ClipboardContent cc = new ClipboardContent();
		        cc.put(CommandNode.getNodeDataFormat(), node);
		        // The -1 position never matches a placed node, so MOVE-only lookups do not find
		        // anything.
		        cc.putString("CommandNode" + ":" + row.getItem().getHandlerNr() + ":-1");
		            
		        db.setContent(cc);
		        
		        // (needs to be done on application thread, not from inside the drag thread)
		        Platform.runLater( () ->
		        {
		        	AnchorPane nodeView = null;

		        	try
		        	{
						Locale locale = Locale.getDefault();

						// Load the fxml file
						FXMLLoader loader = new FXMLLoader();
						loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
						loader.setLocation(MainWindow.class.getResource("SCNode.fxml"));
						nodeView = (AnchorPane) loader.load();
		
						// Set the data into the controller.
						SCNodeController nodeController = loader.getController();
	    				
					    // Drag & Drop 
						nodeView.setLayoutX(1);
						nodeView.setLayoutY(1);
						// The preview gets the same scale as the operator view so it matches the
						// placed size.
						nodeView.setScaleX(factor.doubleValue());
						nodeView.setScaleY(factor.doubleValue());


					    nodeController.setNode(node);
					    
		        	} catch (IOException ex) { ex.printStackTrace(); }

		            // If loading failed, nodeView is null here and adding it throws.
		            anchorpane.getChildren().add(nodeView);
	            	Point2D point = anchorpane.screenToLocal(e.getScreenX(), e.getScreenY());
	            	dragView = nodeView;
		            dragView.setManaged(false);
		            dragView.setMouseTransparent(true);
		            dragView.setOpacity(0.65);
		            dragView.relocate(point.getX(), point.getY());
		            // The preview follows the pointer while it is over anchorpane; it is mouse
		            // transparent so it does not block drop targets.
		            anchorpane.setOnDragOver(f ->
	            	{
	            		Point2D p = anchorpane.screenToLocal(f.getScreenX(), f.getScreenY());
			            dragView.setLayoutX(p.getX());
			            dragView.setLayoutY(p.getY());
	            	});
		        });
		
		        e.consume();

		    });
		    
		    // Handle DragDone event
		    row.setOnDragDone(e ->
		    {
		    	System.out.println("Row DropDone");
		    	Platform.runLater(() ->
			    {
			    	try {
			    		// Clears the preview and its drag handler once the drag is over, whatever
			    		// the result.
			    		anchorpane.getChildren().remove(dragView);
			    		anchorpane.setOnDragOver(null);
			    		dragView = null;
				    } catch (Throwable p) { p.printStackTrace(); }
			    });
		   		e.consume();
		    });
		    
            return row;
        });
    	
		// Todo: Cell fabric -> Show only icon, text in tooltip
		@SuppressWarnings("unused")
		TableColumn iconcolumn = (TableColumn) t.getColumns().get(0);
    }

	private void decorateTooltip(TableRow row)
	{
		CommandHandler item    = (CommandHandler)(row.getItem());
		Tooltip   tooltip      = row.getTooltip();
		int       aspects      = item.getAspects();
		// At most 4 symbols per row, each 100 pixels; 6 aspects give 400 by 200.
		double    width        = 100 * (aspects < 4? aspects:4);
		double    height       = 100 * ((((aspects-1) / 4) + 1));
		GridPane  pane         = new GridPane();
				
		// Prepare the canvas for the tooltip
		pane.setMouseTransparent(true);
		pane.setPrefSize(width, height);
		pane.setMaxSize(width, height);
        for (int i = 0; i < aspects; i++) 
        {
        	SVGContent content = SVGLoader.load(CommandGfxFactory.getCommandGfx(item.getHandlerNr(), i));
        	content.scaleTo(100.0, 100.0);
        	Group group = new Group();
        	group.getChildren().add(content);
            // Symbol i goes to column i%4 and row i/4, so aspect 5 lands in column 1, row 1.
            pane.add(group, i%4, i/4);
        }
        
		// Set the column and row constraints
    	for (int i = 0; i < 4; i++)
    	{
    		ColumnConstraints e = new ColumnConstraints();
    		e.setPrefWidth(100);
    		e.setMaxWidth(100);
            pane.getColumnConstraints().add(e);
    	}
    	// One row more than needed when aspects is a multiple of 4; 4 aspects give two rows.
    	for (int i = 0; i < (aspects/4)+1; i++)
    	{
    		RowConstraints e = new RowConstraints();
    		e.setPrefHeight(100);
    		e.setMaxHeight(100);
            pane.getRowConstraints().add(e);
    	}
        
    	// Set the content for the tooltip
        tooltip.setStyle("-fx-background-color:rgba(255,255,255,0.8);-fx-border-color: black;-fx-text-fill:black;");
        tooltip.setContentDisplay(ContentDisplay.BOTTOM);
        tooltip.setGraphic(pane);
        tooltip.setText(item.getName());						  		
	}	
	
	private void showContextMenu(ContextMenuEvent e)
	{
    	int x = (int)(e.getX());
        x = x - 1;
        x = x / 26;

        // Context menu offers only commands that fit into the free gap around the clicked slot,
        // and none on a slot a node already takes.
        int[] result = getMaxNumOut(x);
        int xMin = result[0];
        int numOuts = checkPlacement(x, 1) ? result[1] : 0;
        
		ContextMenu contextMenu = new ContextMenu();
		Menu        switchesMenu = new Menu(bundle.getString("SwitchesText"));
		Menu        signalsMenu  = new Menu(bundle.getString("SignalsText"));
		Menu        lampsMenu    = new Menu(bundle.getString("LampsText"));
		Menu        othersMenu   = new Menu(bundle.getString("OthersText"));

		// Create submenus
		buildMenu(switchesMenu, 0, xMin+device.getFirstOut(), numOuts);
		buildMenu(signalsMenu, 1, xMin+device.getFirstOut(), numOuts);
		buildMenu(lampsMenu, 2, xMin+device.getFirstOut(), numOuts);
		buildMenu(othersMenu, 3, xMin+device.getFirstOut(), numOuts);
		
        // Only add the menu item, if there is a command in it (reduce menu entries)
		if (switchesMenu.getItems().size() > 0) contextMenu.getItems().add(switchesMenu);
		if (signalsMenu.getItems().size() > 0) contextMenu.getItems().add(signalsMenu); 
		if (lampsMenu.getItems().size() > 0) contextMenu.getItems().add(lampsMenu);
		if (othersMenu.getItems().size() > 0) contextMenu.getItems().add(othersMenu);
		
		contextMenu.getItems().add(new SeparatorMenuItem());

		// Add "Remove all nodes"
		MenuItem removeItem = new MenuItem(bundle.getString("RemoveAllCommandNodesKey"));
		removeItem.setOnAction(event -> 
	    	Platform.runLater(() ->
			{
				device.removeAllNodes();
				event.consume();
			})
		);
		contextMenu.getItems().add(removeItem);
		
		// Show the context menu
		contextMenu.setAutoHide(true);
		contextMenu.show(nodeparent, e.getScreenX(), e.getScreenY());
		
		// Hide the context menu on a mouse press
		nodeparent.setOnMousePressed(ev -> 
    	{
    	    contextMenu.hide();
    	});

		
		// Consume the event
		e.consume();
	}
	
	/**
	 * Adds one item per command of the given type with at most numOuts outputs; outPos is
	 * absolute.
	 */
	private void buildMenu(Menu m, int type, int outPos, int numOuts)
	{
		for (CommandHandler cmd: device.getDevice().getCommands(type))
		{
    		if (cmd.getNumOuts() > numOuts)
    		    continue;
    		MenuItem item = new MenuItem(cmd.getName());
            item.graphicProperty().bind(cmd.gfxProperty);
    		item.setOnAction(event -> 
    	    	Platform.runLater(() ->
    			{
    			    // Do an "update node" for the new node
    	            CommandNode node = new CommandNode(cmd, -1, outPos, 0);
	                node.updateNode(outPos);
    	            event.consume();
    			})
    		);
			m.getItems().add(item);
		}
	}
	
	/**
	 * Get the max number of outputs that could be used at the position x in the canvas
	 * 
	 * @param x Position in nodeparent .. not nec. the output!! (like at DragOver)
	 * @return int[] xMin, numOutputs
	 */
	int[] getMaxNumOut(int x)
    {
    	// Get max outputs
		int xMin = 0;
		int xMax = device.getNumOut();
    	for (CommandNode node:nodes)
    	{
    		int nodePos = node.getOutPos() - device.getFirstOut();
    		if ((x < nodePos) && (xMax > nodePos))
    			xMax = nodePos;
    		
    		if ((x >= (nodePos+node.getCmd().getNumOuts())) && (xMin < (nodePos+node.getCmd().getNumOuts())))
    			xMin = nodePos+node.getCmd().getNumOuts();
    	}
		return new int[] {xMin, xMax - xMin};
    }
	
	
	/**
	 * Passing null as node selects the operator itself and shows its settings; a non-null node
	 * shows the node settings.
	 */
	void selectObject(Node obj, CommandNode node)
	{
		if (obj == null)
			//Nothing to select
			return;
		
		//Deselect currently selected object
		if (selectedObject != null)
			selectedObject.pseudoClassStateChanged(selClass, false);
		
		//Select new object and display value
		obj.pseudoClassStateChanged(selClass, true);
		selectedObject = obj;
		selectedNode   = node;
		scoperatorsettingspane.setVisible(node == null);
		scnodesettingspane.setVisible(node != null);
		if (node == null)
		{
		    // The bound title updates with the device name; the output range uses display numbers
		    // and is fixed at this point.
		    scoperatorsettings.textProperty().bind(Bindings.format(bundle.getString("ModuleInfoText"), device.nameProperty(),device.getFirstOutDisplay(),device.getFirstOutDisplay()+device.getNumOut()-1));
	        modulnametext.setText(device.getName());
		} else
		{
		    // Set the node parameter
            scnodesettings.setText(String.format(bundle.getString("AdrSettingsText"),node.getNodeIdx()+1));
		    
		    // Get the number of outputs available at the node position
	        int[] result = getMaxNumOut(node.getOutPos() - device.getFirstOut());
    		int outNum = result[1];

		    // Set the type of the selectable (display) commands
		    nodetype.setConverter(new CommandHandlerConverter());
		    // Only commands that fit into the free gap at this node are offered.
		    nodetype.setItems(new FilteredList<>( device.getDevice().getCommands(),
		                                               e -> e.getNumOuts() <= outNum));
            nodetype.getSelectionModel().select(node.getCmd());

            
            // Set the name
            nodename.setText(node.getName());

            // Set the address of this node (as list of available address)
            // Always add the own address to the list
            ObservableList<Integer> freeAddresses = device.getDevice().getFreeAddresses();
            // The node's own address is added so it can stay unchanged; the spinner lists the
            // addresses sorted.
            freeAddresses.add(0, node.getNodeIdx());
		    SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.ListSpinnerValueFactory<Integer>(freeAddresses.sorted());
            valueFactory.setConverter(new StringConverter<Integer>() 
            {
                @Override
                public String toString(Integer value) 
                {
                    if (value == null)
                        return "";
                    else
                        if (value == selectedNode.getNodeIdx())
                        // Mark the own address
                            return String.valueOf(value+1) + " (" + bundle.getString("OwnText") + ")";
                        else
                            return String.valueOf(value+1);
                }

                @Override
                public Integer fromString(String string) 
                {
                    if (string == null)
                        return 0;
                    String valuewithoutunits = new String();
                    // Only leading digits are read, so "5 (own)" parses as 5 and becomes index 4;
                    // non-numeric input gives 0.
                    for (int i = 0; (i<string.length()) && (string.charAt(i) >= '0') && (string.charAt(i) <= '9') ; i++)
                    {
                        valuewithoutunits = valuewithoutunits + string.charAt(i);
                    }
                    if (valuewithoutunits.isEmpty())
                        return 0;
                    return Integer.valueOf(valuewithoutunits)-1;
                }
            });
            TextFormatter formatter = new TextFormatter<>(valueFactory.getConverter(), valueFactory.getValue());
            nodeaddress.setValueFactory(valueFactory);
            nodeaddress.setEditable(true);
            nodeaddress.getEditor().setTextFormatter(formatter);
            nodeaddress.getEditor().setOnKeyReleased( e -> 
            {
                String valuewithoutunits = new String();
		        String string = nodeaddress.getEditor().getText();
		        for (int i = 0; (i<string.length()) && (string.charAt(i) >= '0') && (string.charAt(i) <= '9') ; i++)
		            valuewithoutunits = valuewithoutunits + string.charAt(i);
		        int value = 0;
		        
		        if (valuewithoutunits.isEmpty())
                    nodeaddress.getEditor().setStyle("-fx-background-color: red;");
		        else {
		            value = Integer.parseInt(valuewithoutunits)-1;
                    if (!freeAddresses.contains(value) && (value != selectedNode.getNodeIdx()))
                        nodeaddress.getEditor().setStyle("-fx-background-color: red;");
                    else
                        nodeaddress.getEditor().setStyle(null);
		        }
            } );
            valueFactory.valueProperty().bindBidirectional(formatter.valueProperty());
            nodeaddress.getValueFactory().setValue(node.getNodeIdx());
            
            // Set the delay
            nodedelayspinner.disableProperty().bind(nodeusedefault.selectedProperty());
            nodeusedefault.setSelected(node.getDelay() == 0);
            
            // Delay steps 1..255 of 20 ms each are shown as milliseconds; typing "100 ms" gives
            // 100/20 = 5, and 30 rounds down to 1.
            valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1,255);
            valueFactory.setConverter(new StringConverter<Integer>() 
            {
                @Override
                public String toString(Integer value) 
                {
                    return String.format("%d ms", value*20);
                }

                @Override
                public Integer fromString(String string) 
                {
                    String valuewithoutunits = new String();
                    for (int i = 0; (i<string.length()) && (string.charAt(i) >= '0') && (string.charAt(i) <= '9') ; i++)
                    {
                        valuewithoutunits = valuewithoutunits + string.charAt(i);
                    }
                    if (valuewithoutunits.isEmpty())
                        return 1;
                    return Integer.valueOf(valuewithoutunits)/20;
                }
            });
            formatter = new TextFormatter<>(valueFactory.getConverter(), valueFactory.getValue());
            nodedelayspinner.setValueFactory(valueFactory);
            nodedelayspinner.setEditable(true);
            nodedelayspinner.getEditor().setTextFormatter(formatter);
            valueFactory.valueProperty().bindBidirectional(formatter.valueProperty());
            if (node.getDelay() == 0)
                nodedelayspinner.getValueFactory().setValue(device.getDevice().getGlobalDelay());
            else
                nodedelayspinner.getValueFactory().setValue(node.getDelay());

            
            // Set the dimmsettings
            dimmsettings.setVisible((node.getOutPos() < 100) || (device.getDevice().getBus2Config() == 1));
            dimmsettings.setText(String.format(bundle.getString("AdrOutputsText"),node.getNodeIdx()+1));
            // Child 0 of the grid is kept; all earlier rows are removed before the new ones are
            // added.
            dimmpane.getChildren().remove(1,dimmpane.getChildren().size());

            // Create a slider for dimm configuration of this node
            for (int j = 0; j < node.getCmd().getNumOuts(); j++)
            {
                int dimmValue = node.getDimmValue(j); 
                Label  l = new Label(String.valueOf(node.getOutPosDisplay()+j)+":");
                // Range 1..64; a stored 0 means default, so the slider starts at the device's
                // global dimm value.
                Slider s = new Slider(1,64,(dimmValue == 0 ? device.getDevice().getGlobalDimmValue():dimmValue));
                s.setStyle("-fx-background-color: " + node.getCmd().getColor(j, 0).toString().replace("0x", "#"));
                s.setMajorTickUnit(1f);
                s.setShowTickMarks(false);
                s.setSnapToTicks(true);
                Label  v = new Label();
                v.textProperty().bind(s.valueProperty().asString("%.0f"));

                l.disableProperty().bind(usedefaultdimm.selectedProperty());
                s.disableProperty().bind(usedefaultdimm.selectedProperty());
                v.disableProperty().bind(usedefaultdimm.selectedProperty());
                
                dimmpane.add(l,  0, j+1);
                dimmpane.add(s,  1, j+1);
                dimmpane.add(v,  2, j+1);
            }
            
            // Add the apply button
            Button b = new Button(bundle.getString("ApplyKey"));
            b.setMaxWidth(10000000);
            b.setOnAction( e -> 
            {
                int[] dimms = new int[node.getCmd().getNumOuts()];
                if (usedefaultdimm.isSelected())
                {
                    for (int i = 0; i < node.getCmd().getNumOuts(); i++)
                        dimms[i] = 0;
                } else
                {
                    // Each output row holds label, slider and value label
                    for (int i = 0; i < node.getCmd().getNumOuts(); i++)
                        dimms[i] = (int)((Slider) dimmpane.getChildren().get(2+3*i)).getValue();
                }
                device.getDevice().setDimmValues(node.getOutPos(), node.getCmd().getNumOuts(), dimms);
            });
            dimmpane.add(b, 1, node.getCmd().getNumOuts()+1);
            
            usedefaultdimm.setSelected(node.getDimmValue(0) == 0);

		}
	}

	
	class CommandHandlerConverter extends StringConverter<CommandHandler>
    {

        @Override
        public CommandHandler fromString(String string) 
        {
            // Returns the first item with the exact name, or null if none matches.
            FilteredList<CommandHandler> l = nodetype.getItems().filtered(cmd -> Objects.equals(cmd.getName(), string));
            if (l.size() > 0)
                return l.get(0);
            else
                return null;
        }

        @Override
        public String toString(CommandHandler cmd) 
        {
            return cmd.getName();
        }
        
    }
}
