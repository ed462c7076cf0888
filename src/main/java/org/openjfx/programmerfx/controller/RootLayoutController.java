/*
 * Main-window controller that links a device tree on the left to a tab pane of device views on the
 * right. A network scan clears both sides, then a background task sends UDP broadcast requests on
 * every non-loopback interface that is up. For each new device that replies, it queues the
 * creation of a tree node on the FX thread. Choosing a node in the tree opens its tab. Choosing a
 * tab starts live updates for the object stored in that tab's user data, stops them for the
 * previous one, and sets which toolbar buttons are enabled. Menu and toolbar handlers load or save
 * configurations for the selected object, clear its nodes, print the current tab, and open the
 * help, about and firmware views.
 */
package org.openjfx.programmerfx.controller;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Scale;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.openjfx.devices.DummyDevice;
import org.openjfx.devices.FwDevice;
import org.openjfx.devices.S88.S88Commander;
import org.openjfx.devices.SC.CommandHandler.CommandGfxFactory;
import org.openjfx.devices.SC.CommandHandler.CommandHandler;
import org.openjfx.devices.SC.ConfigFile.ConfigCommandNode;
import org.openjfx.devices.SC.ConfigFile.ConfigDimmValue;
import org.openjfx.devices.SC.ConfigFile.ConfigFile;
import org.openjfx.devices.SC.ConfigFile.ConfigScOperator;
import org.openjfx.devices.SC.ConfigFile.ConfigScOperatorFile;
import org.openjfx.devices.SC.SCBusObject;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.devices.Tree;
import org.openjfx.devices.TreeObject;
import org.openjfx.devices.UCon.LoDiRektor;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;
import org.openjfx.xml.LodiXStream;

public class RootLayoutController implements Initializable 
{
	@FXML private Button scanbutton;
	@FXML private Button openbutton;
	@FXML private Button savebutton;
	@FXML private Button cleanbutton;
	
	@FXML private StackPane treeviewparent;
	@FXML private TabPane folder;

	private ResourceBundle bundle;
	private TreeView<TreeObject<?>> treeview;
	private Tree tree;
    /**
     * Stays null until setStatusBar is called after FXML loading; the scan, set-IP and firmware
     * actions pass it on to device constructors, so it must be set before any of them run.
     */
    private StatusBarController statusbar=null;
    private DummyDevice dummyDevice=null;
    private FwDevice fwDevice=null;
    /**
     * At most one help tab and one test tab exist at a time; each field is null while its tab is
     * closed, which is how the menu actions decide between creating a tab and just selecting it.
     */
    private Tab helpView =null;
    private Tab testView =null;
    private Tab fwView =null;
    @FXML private MenuItem scannetworkmenu;
    @FXML private MenuItem loadconfigmenu;
    @FXML private MenuItem saveconfigmenu;
    @FXML private MenuItem closemenu;

    @FXML private CheckMenuItem outputstatusmenu;
    @FXML private MenuItem aboutmenu;
    
    @FXML private MenuItem manualmenu;
    @FXML private SplitPane splitpane;
    
    @FXML private MenuItem setipmenu;
    
    @FXML private MenuItem testmenu;
	@FXML private Button printbutton;
	
    @Override  
    public void initialize(URL url, ResourceBundle rb) 
    {  
    	// Kept for later lookups of localized labels, date patterns and file-filter texts by the
    	// action handlers.
    	bundle=rb;
    	
    	folder.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
        // The Tree owns the TreeView and the selection property; the view is inserted into the
        // stack pane here, so later overlays added to that pane (the scan progress box) sit on top
        // of it.
        tree=new Tree(FXCollections.observableArrayList());
        treeview=tree.getTreeView();
    	treeviewparent.getChildren().add(treeview);
    	
        //get notified on tab selections
        folder.getSelectionModel().selectedItemProperty().addListener((o,ov,nv) -> 
        {
        	// The tab being left stops the live updates of its tree object so only the visible
        	// view keeps polling.
        	if(ov!=null)
        	{
	        	if(ov.getUserData()!=null)
		        {
	        		TreeObject obj= (TreeObject)ov.getUserData();
	        		
	        		if(obj!=null) obj.stopProcessUpdate();
		        }
        	}
        	
        	// With no tab left (for example after closing the last one) there is nothing to print.
        	if(nv==null)
        	{
        		printbutton.setDisable(true);
        	}
        	else
        	{
        		// Only tabs carrying a TreeObject as user data reset the open, save and clean
        		// buttons; help and test tabs have no user data and leave those buttons as the
        		// previous tab set them.
        		if(nv.getUserData()!=null)
	        	{
	        		TreeObject obj= (TreeObject)nv.getUserData();
	        		
	        		if(obj!=null) obj.startProcessUpdate();
	        		
	        		openbutton.setDisable(true);
	        		savebutton.setDisable(true);
	        		cleanbutton.setDisable(true);
	        		
	        		// Buttons start disabled and are re-enabled by exact simple class name. A
	        		// ShiftCommander or SCOperator gets all three buttons, an SCBusObject only
	        		// clean, and any other type, including subclasses under another name, gets
	        		// none.
	        		switch(obj.getClass().getSimpleName())
	        		{
	        		case "ShiftCommander":
	        			openbutton.setDisable(false);
	            		savebutton.setDisable(false);
	            		cleanbutton.setDisable(false);
	        			System.out.println("Found ShiftCommander");
	        			break;
	        		case "SCBusObject":
	        			cleanbutton.setDisable(false);
	        			System.out.println("Found SCBusObject");
	        			break;
	        		case "SCOperator":
	        			openbutton.setDisable(false);
	            		savebutton.setDisable(false);
	            		cleanbutton.setDisable(false);
	        			System.out.println("Found SCOperator");
	        			break;
	        		}
	        	}
        		
        		printbutton.setDisable(false);
        	}
        });
        
        // Ctrl held while pressing anywhere on the tree opens a new firmware-generator tab; a
        // plain press only selects.
        tree.getTreeView().setOnMousePressed(e->
        {
        	if(e.isControlDown())
        	{
        		actionGenerateFW();
        	}
        });
        
        // Selecting a tree node opens or brings forward that object's tab; clearing the selection
        // leaves the tabs untouched.
        tree.selectedObjectProperty().addListener((o,ov,nv)-> 
        {
        	if(nv!=null)
        	{
        		nv.showTab(folder);
        	}
        });
    }
    
    public void setStatusBar(StatusBarController statusbar)
    {
    	this.statusbar=statusbar;
    }
    
    public SplitPane getSplitPane()
    {
    	return splitpane;
    }
    
    public void stopProgramm()
    {
    	// Stops the devices directly under the root; each device stops its own children in turn.
    	treeview.getRoot().getChildren().forEach(d -> d.getValue().stop());
    }
    
	/**
	 * Finds the broadcast address of the first up, non-loopback interface that has one, then opens
	 * a placeholder device tab for a fixed host on that subnet.
	 */
	@FXML
    private void actionSetIp(ActionEvent event)
	{
	      //Find the broadcast address of this PC
		  InetAddress broadcast=null;
	      try
	      {
	    	  Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
	    	  while (interfaces.hasMoreElements()) 
	    	  {
	    		  NetworkInterface networkInterface = interfaces.nextElement();
	    		  if (networkInterface.isLoopback()) continue; // Do not want to use the loopback interface.
	    		  if(!networkInterface.isUp())continue; // Check if interface is up
	    		  // getBroadcast returns null for IPv6 addresses, so only an IPv4 address can end
	    		  // this search, and the address bytes below are four long.
	    		  for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) 
	    		  {
	    			  broadcast = interfaceAddress.getBroadcast();
	    			  if(broadcast==null)continue;//If broadcast not found - continue
	    			  System.out.printf("found: %s\n", broadcast.toString());
	    			  break;
	    		  }
	    		  if(broadcast!=null)break;//if broadcast was found finish.
	    	  }
	      } 
	      catch (IOException e)
	      {
			System.out.println("no response");
	      }
	      
	      //return if no broadcast is found
	      if(broadcast==null) return;
	      
		  //Create IP address
	      byte[] ip=broadcast.getAddress();
	      // Replaces the host part of the broadcast address: x.y.z.255 becomes x.y.z.88, the fixed
	      // address the dummy device is created for.
	      ip[3]=88;
		  InetAddress ipAddress=null;
	      try
	      {
			ipAddress = InetAddress.getByAddress(ip);
			// The broadcast address is passed along with the computed host address so the dummy
			// device knows both.
			dummyDevice=new DummyDevice(bundle.getString("UnknownDeviceText"),ipAddress,broadcast,statusbar);
		} 
        catch (UnknownHostException ex) 
        {
			ex.printStackTrace();
		}
        if(dummyDevice==null) return;
        
	    //Show Tab
	   	dummyDevice.showTab(folder);
	}

	/**
	 * Resets the tree and tabs, shows a busy overlay, and runs the UDP discovery off the FX thread
	 * so the window stays responsive during the timeouts.
	 */
	@FXML
    public void actionScanNetwork(ActionEvent event)
	{
		//Remove and close all old found devices
		treeview.getRoot().getChildren().forEach(d -> d.getValue().stop());
		// Devices are stopped before they are dropped from the tree, so their own connections and
		// children are shut down rather than abandoned.
		treeview.getRoot().getChildren().clear();
		
		//Remove all tabs
		folder.getTabs().clear();
		
        // The progress indicator is displayed in a VBox
        // which is added to the stackpane to center it.
        ProgressIndicator pi = new ProgressIndicator();
        // The VBox fills the stack pane and centers the indicator over the disabled tree view.
        VBox box = new VBox(pi);
        box.setAlignment(Pos.CENTER);
	    treeview.setDisable(true);
        treeviewparent.getChildren().add(box);
        scanbutton.setDisable(true);
        statusbar.setStatus(bundle.getString("ScanNetworkItem"));

        // call swallows every throwable and returns 0, so the task always ends in the succeeded
        // state and the overlay removal below always runs.
        Task<Integer> scanTask = new Task<Integer>() 
        {
        	@Override
	        protected Integer call() throws Exception 
        	{
        		try 
        		{
        			scanNetworkTask();
				} 
        		catch (Throwable t) 
        		{
					t.printStackTrace();
				}
		        return 0;
        	}
        };
        // Runs on the FX thread once the task ends, undoing the overlay and re-enabling the tree
        // and scan button.
        scanTask.setOnSucceeded(tc_event -> 
        {
			treeviewparent.getChildren().remove(box);
		    	treeview.setDisable(false);
			scanbutton.setDisable(false);
        });
        new Thread(scanTask).start();
    }  

	/**
	 * Runs on the background scan thread, not the FX thread. It fills the tree through addDevice,
	 * handed to the FX thread, as replies arrive.
	 */
	private void scanNetworkTask()
    {
		//Devices found
		List<InetAddress> devices=new ArrayList<>();
		
		// Maps the request counter sent in byte 2 back to the broadcast address it was sent to;
		// replies are matched through this table.
		InetAddress[] broadcasts=new InetAddress[256];
		
	    // One buffer for requests and one for replies; 1500 bytes covers a typical Ethernet
	    // payload, and only the first 3 bytes are sent.
	    byte[] sendData = new byte[1500];
	    byte[] receiveData = new byte[1500];
	    DatagramSocket serverSocket=null;
	    
		 try 
	    {
		    serverSocket = new DatagramSocket();
		    // A 400 ms receive timeout ends each listening round: once no reply arrives in that
		    // time, receive throws, the catch below ends the round, and the next pass starts.
		    serverSocket.setSoTimeout(400);
		} 
		catch (SocketException ex) 
		{
			ex.printStackTrace();
		}
	    
	    //Test Packet
	    sendData[0]=0x20;
	    sendData[1]=(byte)0x0F;
	    sendData[2]=0x00;
	    
        // Four passes, each sending a fresh round of requests and listening for replies, so
        // devices that miss one round can still be found; the devices list keeps a device from
        // being added twice.
        for(int l=0;l<4;l++)
        {
		    // Byte 2 restarts at the pass number and grows by one per request. Example: in pass 1
		    // with two broadcast-capable interfaces, the requests carry 2 and 3, stored in
		    // broadcasts[2] and broadcasts[3].
		    sendData[2]=(byte)l;
			 
		      try
		      {
		    	  Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		    	  while (interfaces.hasMoreElements()) 
		    	  {
		    		  NetworkInterface networkInterface = interfaces.nextElement();
		    		  if (networkInterface.isLoopback())
		    		  {
		    			  System.out.printf("Interface name: %s - is Loopback\n", networkInterface.getDisplayName());
		    			  continue; // Do not want to use the loopback interface.
		    		  }
		    		  if(!networkInterface.isUp())
		    		  {
		    			  System.out.printf("Interface name: %s - is not up\n", networkInterface.getDisplayName());
		    			  continue; // Check if interface is up
		    		  }
		    		  System.out.printf("Interface name: %s\n", networkInterface.getDisplayName());
		    		  for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses())
		    		  {
		    			  InetAddress broadcast = interfaceAddress.getBroadcast();
		    			  if(broadcast==null) continue;
		    			  
		    			  System.out.printf("Network: %s\n", interfaceAddress.getAddress().getHostAddress());
		    			    
		    		      try 
		    		      {
		    		        //Update status bar
		    		        statusbar.setComm();

		    		        // Incremented before use, so the first request in pass l carries l+1.
		    		        sendData[2]++;
		    		        broadcasts[sendData[2]]=broadcast;
		    		        // Only the three header bytes go out, to the interface's broadcast
		    		        // address on UDP port 11090.
		    		        DatagramPacket sendPacket = new DatagramPacket(sendData, 3, broadcast, 11090);
		    		        serverSocket.send(sendPacket);
		    		      } 
		    		      catch (Throwable e) 
		    		      {
		    		        e.printStackTrace();
		    		      }
		    			  
		    		      System.out.println(getClass().getName() + ">>> Request packet sent to: " + broadcast.getHostAddress() + "; Interface: " + networkInterface.getDisplayName());
		    		  }
		    	  }
		    	  
		    	  DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
		    	  //Receive until the socket times out
		    	  while(true)
		    	  {
					// Blocks for up to 400 ms; the same packet object is reused, and its length is
					// set again on each receive.
					serverSocket.receive(receivePacket);
					System.out.format("BC: %02X, %02X, %02X\n",receiveData[0],receiveData[1],receiveData[2]);
					
					// 0x21 in the first byte counts as an acknowledgement; only such replies can
					// add a device.
					if(receivePacket.getData()[0]==0x21)
					{
						System.out.println("BC: Ack");
						
						//check if device is found
			    		if(!devices.contains(receivePacket.getAddress()))
			    		{
				    		//Add ip address to Device List
				    		devices.add(receivePacket.getAddress());
				    		
				    		// Byte 3 of the reply gives the device type, and byte 2 is expected to
				    		// echo the request counter, which selects the broadcast address the
				    		// device was reached through.
				    		System.out.println("Found "+receivePacket.getAddress().toString()+" type:"+receivePacket.getData()[3]+" Broadcast:"+broadcasts[receiveData[2]].getHostAddress());
				    		// Values are copied into effectively final locals so the lambda below
				    		// captures this reply's data and not the reused buffer, which the next
				    		// receive overwrites.
				    		InetAddress ip=receivePacket.getAddress(), broadcastIP=broadcasts[receiveData[2]];
				    		byte type=receivePacket.getData()[3];
				    		// Tree changes must happen on the FX thread, so device creation is
				    		// queued there instead of running on the scan thread.
				    		Platform.runLater(() -> addDevice(ip,broadcastIP,type));
			    		}
					}
					
					if(receivePacket.getData()[0]==0x3f)
					{
						System.out.println("BC: Nack");
					}
					
					// Hex dump of the full reply for console diagnostics, for acknowledgements,
					// negative acknowledgements and unknown replies alike.
					for(int i=0;i<receivePacket.getLength();++i)
					{
						System.out.printf("%02X ", receivePacket.getData()[i]);
					}
					System.out.println();
		    	  }
		      } 
		      catch (IOException e)
		      {
				System.out.println("BC: no response");
		      }
        }
        
	    //close server socket
	    if(serverSocket!=null) serverSocket.close();
    }
    
    /**
     * Creates the device object for a discovered type code and hangs it under the tree root. Type
     * codes other than 3, 9 and 10 add nothing, but the sort and collapse steps still run.
     */
    private void addDevice(InetAddress ip, InetAddress broadcastIP, byte type)
    {
    	switch(type)
    	{
	    	case 0x03:
	    		//Device is LoDi-Rektor
	    	    LoDiRektor lodiDev=new LoDiRektor("LoDi-Rektor",ip,broadcastIP, statusbar);
	    	    // The child is added through the root's TreeObject value, which creates the
	    	    // TreeItem, rather than through the TreeItem list directly.
	    	    treeview.getRoot().getValue().createAndAddChild(lodiDev);//Use the value of the TreeItem
	    		break;
	    	case 0x09: //Decimal 9
	    		//Device is Shift-Commander
	    	    ShiftCommander scDev=new ShiftCommander("Shift-Commander",ip,broadcastIP, statusbar, folder);
	    	    treeview.getRoot().getValue().createAndAddChild(scDev);//Use the value of the TreeItem
	    		break;
	    	case 0x0A: //Decimal 10
	    		//Device is S88-Commander
	    	    S88Commander s88Dev=new S88Commander("S88-Commander",ip,broadcastIP, statusbar);
	    	    treeview.getRoot().getValue().createAndAddChild(s88Dev);//Use the value of the TreeItem
	    		break;
	    }
		
		//Sort Children by object type
	    treeview.getRoot().getChildren().sort(Comparator.comparing(t -> t.getValue().getObjectType()));
    	
	    //Collapse all network devices if more than 3
	    if(treeview.getRoot().getChildren().size()>3)
	    {
	    	// After each addition, root children are re-sorted by object type; once there are four
	    	// or more devices, every device node is collapsed to keep the tree short.
	    	treeview.getRoot().getChildren().forEach((e) -> {e.setExpanded(false);});
	    }
    }
    
	/**
	 * Shows an information dialog whose build date comes from the timestamp of the manifest entry
	 * inside the application jar.
	 */
	@FXML
	private void actionAbout(ActionEvent event)
	{
		String buildDate;
		
		try
		{
			String className =  MainWindow.class.getName().substring(MainWindow.class.getName().lastIndexOf(".")+1);
			// Inside a jar the resource URL path looks like
			// file:/dir/app.jar!/pkg/RootLayout.fxml, and cutting after ".jar" leaves the jar
			// file's URI.
			String classPath = MainWindow.class.getResource("RootLayout.fxml").getPath();
			
			System.out.println(classPath);
			// When running from a class directory there is no ".jar", so indexOf gives -1, the cut
			// keeps only the first 3 characters, the URI is not absolute, new File throws, and the
			// catch leaves the date empty.
			classPath = classPath.substring(0,classPath.indexOf(".jar")+4);
			System.out.println(classPath);
		
			JarFile jarFile = new JarFile(new File(new URI(classPath)));
			
			System.out.println(jarFile.getName());
			
			// Get the manifest entry
			JarEntry entry;
			// The entry's time is the manifest's modification time inside the jar, used as the
			// build date; a missing entry throws here and also falls back to an empty date.
			entry=jarFile.getJarEntry("META-INF/MANIFEST.MF");

	        // The date pattern comes from the resource bundle, so the build date follows the
	        // locale's format.
	        SimpleDateFormat sdf = new SimpleDateFormat(bundle.getString("DateFormat"));
            buildDate= sdf.format(new Date(entry.getTime()));
		}
		catch(Exception e)
		{
			buildDate= "";
		}

		//Display about box.
		System.out.println(System.getProperty("org.openjfx.programmerfx.version"));
		System.out.println(System.getProperties());
		
		System.out.println(MainWindow.class.getPackage().getImplementationVersion());
		System.out.println(MainWindow.class.getPackage().getSpecificationVersion());

		Alert about=new Alert(Alert.AlertType.INFORMATION);
		about.setTitle(bundle.getString("AboutTitle"));
		about.setHeaderText(MainWindow.class.getPackage().getImplementationTitle());
		// AboutText is a format string taking four arguments in order: version, build date, vendor
		// name and Java runtime version.
		about.setContentText(String.format(bundle.getString("AboutText"),"2.4",buildDate,"Example Vendor",System.getProperty("java.version")));
		about.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/LoDi-ProgrammerFX.png"))));
		about.showAndWait();
	}
	
    /**
     * Opens the manual in a WebView tab, creating it only when no help tab exists and otherwise
     * just reselecting it.
     */
    @FXML
    private void actionManual(ActionEvent event)
    {
   	    if(helpView==null)
    	{
    	    // Underscores mark mnemonics in the menu label and are stripped for the tab title.
    	    helpView =new Tab(bundle.getString("ManualMenu").replace("_", ""));
    	    folder.getTabs().add(helpView);
    	    // Closing the tab clears helpView through closeTab, so the next menu call builds a
    	    // fresh tab.
    	    helpView.setOnClosed(e -> closeTab());
    		
    	    WebView webView = new WebView();
    	    WebEngine webEngine = webView.getEngine();
    	    webEngine.load("http://www.vendor.example/software/");
    	    helpView.setContent(webView);
    	}
        folder.getSelectionModel().select(helpView);
    }

    /**
     * Called on ctrl-press in the tree; each call builds a new firmware device bound to the
     * loopback address and opens its tab.
     */
    private void actionGenerateFW()
    {
		try
	    {
			byte[] ip={127,0,0,1};
			InetAddress ipAddress = InetAddress.getByAddress(ip);
			fwDevice=new FwDevice(bundle.getString("GenerateFirmware"),ipAddress,ipAddress,statusbar);
		} 
	    catch (UnknownHostException ex) 
	    {
			ex.printStackTrace();
		}
	    if(fwDevice==null) return;
	    
	    //Show Tab
	   	fwDevice.showTab(folder);
    }
        
    /**
     * Deferred with runLater so the removal and reset happen after the tab-close event has been
     * handled.
     */
    protected void closeTab()
    {
    	Platform.runLater(new Runnable()
    	{
			@Override
			public void run()
			{
				// The tab is removed only if it still sits in a pane; after a user close it is
				// usually gone already, and only the reset to null remains.
				if(helpView!=null)
				{
					//remove help tab	
					if(helpView.getTabPane()!=null)
					{
						//Remove help tab
						if(helpView.getTabPane()!=null && helpView.getTabPane().getTabs()!=null && helpView.getTabPane().getTabs().contains(helpView))
						{
							helpView.getTabPane().getTabs().remove(helpView);
						}
					}
					
					//set help tab to null
					helpView=null;
				}
			}
    	});
    }

	/**
	 * Removes all nodes from the selected object, dispatching on its exact simple class name;
	 * other types are ignored.
	 */
	@FXML
	private void actionClean(ActionEvent event)
	{
		TreeObject<?> obj= tree.selectedObjectProperty().get();
		switch(obj.getClass().getSimpleName())
		{
		case "SCOperator":
			  SCOperator op=(SCOperator)obj;
			  op.removeAllNodes();
			  break;
		case "SCBusObject":
			  SCBusObject bus=(SCBusObject)obj;
			  // A bus object is cleared for bus number 1 only.
			  bus.removeAllNodes(1);//busNr=1
			  break;
		case "ShiftCommander":
			  ShiftCommander dev=(ShiftCommander)obj;
			  dev.removeAllNodes();
			  break;
		}
	}
	
    /**
     * Builds a test tab showing the graphic for each aspect of command 18 on the selected
     * ShiftCommander, laid out four per row.
     */
    @FXML
    private void actionTest(ActionEvent event)
    {
    	if(testView==null)
    	{
    		testView=new Tab("Test");
    		folder.getTabs().add(testView);
    		// Resetting the field on close lets the next call rebuild the tab.
    		testView.setOnClosed(e -> testView = null);

    		System.out.println(getClass().getClassLoader().getResource("org/openjfx/gfx/SCNodes/DB/DB_BS_VSF_HP0.svg").toExternalForm());
    		
			try
			{
	    		  TreeObject<?> obj= tree.selectedObjectProperty().get();
	      	  
				  // If the selection is not a ShiftCommander the cast throws, the catch prints it,
				  // and the tab stays empty but is still selected.
				  ShiftCommander device=(ShiftCommander)obj;
				  CommandHandler item= device.getCommand(18);
				  int aspects=item.getAspects();

				  double width =100*(aspects<4?aspects:4);
				  double height=100*((aspects-1)/4+1);
				 
				  GridPane pane=new GridPane();
				  pane.setMouseTransparent(true);
				  for(int i=0;i<aspects;i++)
	    		  {
					   SVGContent content = SVGLoader.load(getClass().getResource(CommandGfxFactory.getCommandGfx(item.getHandlerNr(), i)).toExternalForm());
					   content.scaleTo(100, 100);
					   // Aspect i goes to column i%4 and row i/4; for 6 aspects, indices 0 to 3
					   // fill row 0 and indices 4 and 5 take columns 0 and 1 of row 1.
					   pane.add(content, i%4, i/4);
				  }
				  // Four fixed 100-pixel columns match the 100×100 scaling of each graphic,
				  // whatever the number of aspects.
				  for(int i=0;i<4;i++)
				  {
					  ColumnConstraints e=new ColumnConstraints();
					  e.setPrefWidth(100);
					  pane.getColumnConstraints().add(e);
				  }
				  testView.setContent(pane);
			} 
			catch (Throwable e)
			{
				e.printStackTrace();
			}
    		
    	}
        folder.getSelectionModel().select(testView);
    }
    
	/**
	 * Loads an XML configuration for the selected object. A ShiftCommander's file is parsed here
	 * and shown in a review dialog, while an SCOperator loads the file itself.
	 */
	@FXML
	private void actionLoadConfig(ActionEvent event)
	{
		TreeObject<?> obj= tree.selectedObjectProperty().get();
		if(obj==null) return;

		switch(obj.getClass().getSimpleName())
		{
		case "ShiftCommander":
		{
			  FileChooser fileChooser=new FileChooser();
		 
		      //Set extension filter
		      FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(bundle.getString("FileFilterXML"), "*.xml");
		      
		      fileChooser=new FileChooser();
		      fileChooser.getExtensionFilters().add(extFilter);
		      
		      //Show open file dialog
		      File file = fileChooser.showOpenDialog(savebutton.getScene().getWindow());
		      
		      // A cancelled file dialog returns null, and nothing is loaded.
		      if(file != null)
			  {
		    	  try
		    	  {
				      //Load dialog
			          FXMLLoader loader = new FXMLLoader();
			          Locale locale = Locale.getDefault();
			          // The dialog's FXML is localized with the default locale's translation
			          // bundle, not the bundle injected into this controller.
			          loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
			          loader.setLocation(MainWindow.class.getResource("LoadSCConfigDialog.fxml"));
			          AnchorPane view = (AnchorPane) loader.load();
	
			          //get controller
			          LoadSCConfigDialogController controller =(LoadSCConfigDialogController)loader.getController();
	
			          //Register class alias
			          LodiXStream xstream =new LodiXStream(new String[]{"org.openjfx.devices.SC.ConfigFile.**"});
			          // Class aliases let the XML use short element names instead of fully
			          // qualified config class names.
			          xstream.alias("configFile", ConfigFile.class);
			          xstream.alias("configScOperatorFile", ConfigScOperatorFile.class);
			          xstream.alias("dimmValue", ConfigDimmValue.class);
			          xstream.alias("command", ConfigCommandNode.class);
			          xstream.alias("scOperator", ConfigScOperator.class);
			          
			          //Register fields
			          xstream.aliasField("network", ConfigFile.class,"configNetwork");
			          // Field aliases map XML element names onto the ConfigFile fields; the same
			          // names dimmValues and commandList are mapped separately for
			          // ConfigScOperatorFile.
			          xstream.aliasField("bus", ConfigFile.class,"configBus");
			          xstream.aliasField("commandList", ConfigFile.class,"listOfCommandNodes");
			          xstream.aliasField("bus1", ConfigFile.class,"listOfScOperators1");
			          xstream.aliasField("bus2", ConfigFile.class,"listOfScOperators2");
			          xstream.aliasField("dimmValues", ConfigFile.class,"listOfDimmValues");
			          xstream.aliasField("dimmValues", ConfigScOperatorFile.class,"listOfDimmValues");
			          xstream.aliasField("commandList", ConfigScOperatorFile.class,"listOfCommandNodes");
			          
			          //Load data file
			          ConfigFile configFile = (ConfigFile)xstream.fromXML(file);
			          
			          // The parsed file and the target device are handed to the dialog controller
			          // before the dialog is shown.
			          switch(obj.getClass().getSimpleName())
			          {
			          case "ShiftCommander":
						 	ShiftCommander dev=(ShiftCommander)obj;
						 	
						 	//Set Data
						 	controller.setConfigFile(dev,configFile);
			        	  break;
			          case "SCOperator":
						 	SCOperator op=(SCOperator)obj;
						 	
						 	//Set Data
						 	controller.setConfigFile(op,configFile);
			        	  break;
			          }
			          
					  // create the dialog stage
			          Scene scene = new Scene(view);
			          
		        	  // The dialog gets its own scene, so the stylesheets have to be added again
		        	  // for it to match the main window.
		        	  scene.getStylesheets().add("org/openjfx/programmerfx/root.css");
		        	  scene.getStylesheets().add("org/openjfx/programmerfx/style.css");
			          
			          Stage stage = new Stage();
			          stage.setScene(scene);
			          stage.setTitle(bundle.getString("CheckLoadedDataText"));
			          // Window-modal with the main window as owner: the main window is blocked
			          // while the dialog is open, and showAndWait returns only after the dialog
			          // closes.
			          stage.initModality(Modality.WINDOW_MODAL);
			          stage.initOwner(savebutton.getScene().getWindow());
			          stage.showAndWait();
		    	  }
		    	  catch(Throwable t)
		    	  {
		    		  t.printStackTrace();
		    	  }
			  }
		      break;
		}
		case "SCOperator":
		{
			  FileChooser fileChooser=new FileChooser();
			  
		      //Set extension filter
		      FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(bundle.getString("FileFilterXML"), "*.xml");
		      
		      fileChooser=new FileChooser();
		      fileChooser.getExtensionFilters().add(extFilter);
		      
		      //Show open file dialog
		      File file = fileChooser.showOpenDialog(savebutton.getScene().getWindow());
		      
		      if(file != null)
			  {
		    	  SCOperator scOp=(SCOperator)obj;
		    	  scOp.loadConfig(file);
			  }
		      break;
		}
		}
	}
    
    /**
     * Saves the selected ShiftCommander's or SCOperator's configuration to a chosen XML file;
     * other selections do nothing.
     */
    @FXML
    private void actionSaveConfig(ActionEvent event)
    {
		  TreeObject<?> obj= tree.selectedObjectProperty().get();
	  if(obj==null) return;
		  
	  FileChooser fileChooser=new FileChooser();
		  FileChooser.ExtensionFilter extFilter = null;
		  switch(obj.getClass().getSimpleName())
		  {
		  case "ShiftCommander":
		  {
			  System.out.println("Save ShiftCommander");
			  ShiftCommander dev=(ShiftCommander)obj;
			  
    		  //set extension filter  
    		  extFilter = new FileChooser.ExtensionFilter(bundle.getString("FileFilterXML"), "*.xml");
    		  fileChooser.getExtensionFilters().add(extFilter);
    		  
    		  //Show save file dialog
    		  File file = fileChooser.showSaveDialog(savebutton.getScene().getWindow());
    		  
    		  // Cancelling the dialog gives null and skips saving; a name without the extension
    		  // gets it appended, so "layout" is saved as "layout.xml".
    		  if (file != null)
    		  {
    			  //check if extension is always ok
    			  if(!file.getPath().endsWith(".xml"))
    			  {
    				  file=new File(file.getPath()+".xml");
    			  }
    			  
    			  dev.saveConfig(file);
    	 	}
			  break;
		  }
		  case "SCOperator":
		  {
			  System.out.println("Save SCOperator");
			  SCOperator scOp=(SCOperator)obj;
			  
    		  //set extension filter  
    		  extFilter = new FileChooser.ExtensionFilter(bundle.getString("FileFilterXML"), "*.xml");
    		  fileChooser.getExtensionFilters().add(extFilter);
    		  
    		  //Show save file dialog
    		  File file = fileChooser.showSaveDialog(savebutton.getScene().getWindow());
    		  
    		  if (file != null)
    		  {
    			if(!file.getPath().endsWith(".xml"))
    			{
    			  file=new File(file.getPath()+".xml");
    			}
    			  
    			scOp.saveConfig(file);
    	 	}
			  break;
		  }
		  }	
    }
    
    /**
     * Quits through the normal window-close path instead of exiting directly.
     */
    @FXML
    private void actionQuit(ActionEvent event)
    {
        Window window=savebutton.getScene().getWindow();
    	// Firing a close-request event runs the same handlers as the window's close button, so
    	// shutdown handling set on the stage also runs for the menu action.
    	window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * Prints the content of the selected tab scaled to the page's printable width.
     */
    @FXML
    private void actionPrint(ActionEvent event)
    {
        PrinterJob job = PrinterJob.createPrinterJob();
        // createPrinterJob gives null when no printer is available, and the print dialog's cancel
        // also ends the action.
        if (job == null) return;

        //print dialog
        if (!job.showPrintDialog(folder.getScene().getWindow())) return;

        try
        {
      	  //get content of selected tab
      	  Node node=folder.getSelectionModel().getSelectedItem().getContent();
      	  
      	  //get page size
          PageLayout pageLayout = job.getJobSettings().getPageLayout();
      	  
      	  //printable width/pixelwidth
      	  double scaleX=pageLayout.getPrintableWidth()/node.getBoundsInParent().getWidth();
      	  
      	  //add transformation
      	  Scale scale=new Scale(scaleX,scaleX);
      	  // One factor on both axes keeps the aspect ratio; for a 1000-pixel-wide node and a
      	  // 500-point printable width, the scale is 0.5.
      	  node.getTransforms().add(scale);
          // The job is ended only if the page printed.
          if (job.printPage(node))
          {
              job.endJob();
          }
          // The scale is removed after printing so the on-screen view returns to its normal size.
          node.getTransforms().remove(scale);
          
        }
        catch(Throwable t)
        {
      	  t.printStackTrace();
        }    	
    }
}
