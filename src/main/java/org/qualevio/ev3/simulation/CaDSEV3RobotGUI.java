package org.qualevio.ev3.simulation;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Sphere;
import javafx.scene.transform.Rotate;
import javafx.stage.Stage;

import lejos.utility.Delay;

/**
 * JavaFX application that draws the gripper and owns the arm position counters; the simulation
 * classes drive it only through the synchronized step methods, which move the arm one degree per
 * call.
 */
public class CaDSEV3RobotGUI extends Application{

	/*****************************************************************************************
	 * VERSION
	 *****************************************************************************************/	
	final static String VERSION = "0.2";	
// The root node holding the complete scene
	final Group root = new Group();
/************************************************************************************************************************************
 *  The CaDSEV3RobotGUI is a singleton service; only one instance of the GUI can be instantiated. It controls the rotate
 *  vertical and rotate horizontal simulation 
 */
	protected static volatile CaDSEV3RobotGUI myGUI = null;
	/**
	 * Starts true, matching the red (closed) hinge; doClose sets it true and doRelease sets it
	 * false.
	 */
	private boolean isClosed=true;
/************************************************************************************************************************************	
	 * The camera is static in this case, but could be allowed to move to
	 * fly-around the scene for a different view.
	 **********************************************************************************************************************************/
	// setting up the camera transformation
	private static final double CAMERA_INITIAL_DISTANCE = -450;
	private static final double CAMERA_INITIAL_X_ANGLE = 110.0;
	private static final double CAMERA_INITIAL_Y_ANGLE = 320.0;
	private static final double CAMERA_NEAR_CLIP = 0.1;
	private static final double CAMERA_FAR_CLIP = 10000.0;
	private static final double AXIS_LENGTH = 250.0;
	private static final double HYDROGEN_ANGLE = 104.5;
	private static final int WIDTH = 40;
	private static final int HEIGHT=40;
	private static final int BOARD_SIZE = 320;
	/**
	 * Static, so the arm position is shared by every instance and survives a restart of the scene;
	 * -16 is the right end of the horizontal range -16..144.
	 */
	private static  int H_COUNTER = -16;
	/**
	 * 18 is the lower end of the vertical range 18..66 that doStepUP and doStepDown keep.
	 */
	private static  int V_COUNTER = 18;
	/*****************************************************************************************
	 * building the coordinate axes
	 *****************************************************************************************/
	final CaDSEV3RobotXForm axisGroup = new CaDSEV3RobotXForm();
	final CaDSEV3RobotXForm aRobotSkel = new CaDSEV3RobotXForm();
	final CaDSEV3RobotXForm world = new CaDSEV3RobotXForm();
	
	/**
	 * The true argument puts the camera's eye at its origin, so the near and far clip values below
	 * are in scene units.
	 */
	final PerspectiveCamera camera = new PerspectiveCamera(true);

	final CaDSEV3RobotXForm cameraXform = new CaDSEV3RobotXForm();
	final CaDSEV3RobotXForm cameraXform2 = new CaDSEV3RobotXForm();
	final CaDSEV3RobotXForm cameraXform3 = new CaDSEV3RobotXForm();
	
	CaDSEV3RobotXForm robot_XYZ = null;
	CaDSEV3RobotXForm robot_base = null;
	CaDSEV3RobotXForm robot_body = null;
	CaDSEV3RobotXForm robot_arm_side = null;
	CaDSEV3RobotXForm robot_arm_form = null;
	CaDSEV3RobotXForm robot_grap_side = null;
	CaDSEV3RobotXForm robot_grap_form = null;
	CaDSEV3RobotXForm robot_root = null;
	Sphere robot_gripper_hinge = null;

	
	private void buildCamera() {
		root.getChildren().add(cameraXform);
		cameraXform.getChildren().add(cameraXform2);
		cameraXform2.getChildren().add(cameraXform3);
		cameraXform3.getChildren().add(camera);
		// Turning the innermost transform by 180 degrees flips the view so that the scene's Y axis
		// points up on screen.
		cameraXform3.setRotateZ(180.0);
		camera.setNearClip(CAMERA_NEAR_CLIP);
		camera.setFarClip(CAMERA_FAR_CLIP);
		// A negative Z moves the camera back from the origin so the whole robot, about 450 units
		// away, fits in view.
		camera.setTranslateZ(CAMERA_INITIAL_DISTANCE);
		cameraXform.ry.setAngle(CAMERA_INITIAL_Y_ANGLE);
		cameraXform.rx.setAngle(CAMERA_INITIAL_X_ANGLE);
	}
/****************************************************************************************************************/
/* Building the coordinate system axis */
	private void buildAxes() {

		final PhongMaterial redMaterial = new PhongMaterial();
		redMaterial.setDiffuseColor(Color.DARKRED);
		redMaterial.setSpecularColor(Color.RED);
		//
		final PhongMaterial greenMaterial = new PhongMaterial();
		greenMaterial.setDiffuseColor(Color.DARKGREEN);
		greenMaterial.setSpecularColor(Color.GREEN);
		//
		final PhongMaterial blueMaterial = new PhongMaterial();
		blueMaterial.setDiffuseColor(Color.DARKBLUE);
		blueMaterial.setSpecularColor(Color.BLUE);
		/*
		 * X-Y-Z axis model building
		 */
		final Box xAxis = new Box(AXIS_LENGTH, 1, 1);
		final Box yAxis = new Box(1, AXIS_LENGTH, 1);
		final Box zAxis = new Box(1, 1, AXIS_LENGTH);
		/*
		 * Applying material to the models
		 */
		xAxis.setMaterial(redMaterial);
		yAxis.setMaterial(greenMaterial);
		zAxis.setMaterial(blueMaterial);
		axisGroup.getChildren().addAll(xAxis, yAxis, zAxis);
		/*
		 * Setting the visibility for axes to false
		 */
		axisGroup.setVisible(false);
		world.getChildren().addAll(axisGroup);
	}
	/**
	 * Shows the gripper as closed by painting the hinge red on the FX thread.
	 */
	public synchronized void doClose(){
		setClosed(true);
	    final PhongMaterial redMaterial = new PhongMaterial();
		redMaterial.setDiffuseColor(Color.DARKRED);
		redMaterial.setSpecularColor(Color.RED);
		Platform.runLater(() -> robot_gripper_hinge.setMaterial(redMaterial));
	}
	/**
	 * Shows the gripper as released with a green hinge, like doClose on the FX thread.
	 */
	public synchronized void doRelease(){
		setClosed(false);
	    final PhongMaterial greenMaterial = new PhongMaterial();
		greenMaterial.setDiffuseColor(Color.GREEN);
		greenMaterial.setSpecularColor(Color.YELLOW);
		Platform.runLater(() -> robot_gripper_hinge.setMaterial(greenMaterial));		
	}
	/**
	 * Raises the arm one degree while the counter stays below 66 and returns false at the limit
	 * without waiting, so the caller can stop at once. The scene follows the counter on the FX
	 * thread.
	 */
	public synchronized boolean doStepUP(){
		if ( V_COUNTER < 66 ) {
			V_COUNTER ++;
			Platform.runLater(() -> robot_arm_side.setRotateY(V_COUNTER));
		}
		else return false;
		// Each step waits 50 ms inside the lock, so a full sweep from 18 to 66 takes about 48 * 50
		// = 2400 ms and blocks other synchronized calls meanwhile.
		Delay.msDelay(50);
		return true;
	}
	public synchronized boolean doStepDown(){
		if ( V_COUNTER > 18 ) {
			V_COUNTER --;
			Platform.runLater(() -> robot_arm_side.setRotateY(V_COUNTER));
		}
		else return false;
		Delay.msDelay(50);

		return true;
	}
	/**
	 * "Right" counts the horizontal value down toward -16; at -16 it returns false and nothing
	 * moves.
	 */
	public synchronized boolean doStepRight(){
		if ( H_COUNTER > -16 )  {
			H_COUNTER -- ;
			Platform.runLater(() -> robot_arm_side.setRotateZ(H_COUNTER));
		}
		else return false;
		Delay.msDelay(50);
		return true;
	}
	/**
	 * "Left" counts up toward 144, so a full sweep is 160 steps, about 8 seconds at 50 ms per
	 * step.
	 */
	public synchronized boolean doStepLeft(){
		if ( H_COUNTER < 144 ) {
			H_COUNTER += 1;
			Platform.runLater(() -> robot_arm_side.setRotateZ(H_COUNTER));
		}
		else return false;
		Delay.msDelay(50);
		return true;
	}
	
/**************************************************************************************************************************************************************
 * Mouse input is not handled. */
	private synchronized void handleMouse(Scene scene, final Node root) {
	}

/**************************************************************************************************************************************************************
 * Adding key handler: arrow keys move the arm, R and G switch the gripper,
 * X toggles the axes and V toggles the robot model. */
	private synchronized void handleKeyboard(Scene scene, final Node root) {
		// The keys are swapped on purpose: RIGHT calls doStepLeft and LEFT calls doStepRight, so
		// the arm turns the way the arrow points on screen.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				switch (event.getCode()) {
// Control main grapper via ʼKEYBOARDʼ
				/****************************************************************************************/
				case X:
					axisGroup.setVisible(!axisGroup.isVisible());
					break;
				case RIGHT:
					doStepLeft();
					break;
				case LEFT:
					doStepRight();
					break;
				case UP:
					doStepUP();
					break;
				case DOWN:
					doStepDown();
					break;
				case R: 
					doClose();
					break;
				case G:
					doRelease();
					break;
				/**************************************************************************************************/
				case V:
					aRobotSkel.setVisible(!aRobotSkel.isVisible());
					break;
				default:
					break;
				}
			}
		});
	}
	/**
	 * Builds the robot and publishes this instance as the singleton once it is built; getGUI fails
	 * until then, and the simulation classes retry on every watchdog tick until then.
	 */
	private void buildGripper() {
		robot_XYZ = new CaDSEV3RobotXForm();
		robot_base = new CaDSEV3RobotXForm();

		robot_body = new CaDSEV3RobotXForm();
		robot_arm_side = new CaDSEV3RobotXForm();
		robot_arm_form = new CaDSEV3RobotXForm();
		robot_grap_side = new CaDSEV3RobotXForm();
		robot_grap_form = new CaDSEV3RobotXForm();

		robot_root = new CaDSEV3RobotXForm();
// Building grippers


		final PhongMaterial redMaterial = new PhongMaterial();
		redMaterial.setDiffuseColor(Color.DARKRED);
		redMaterial.setSpecularColor(Color.RED);
		final PhongMaterial whiteMaterial = new PhongMaterial();
		whiteMaterial.setDiffuseColor(Color.WHITE);
		whiteMaterial.setSpecularColor(Color.LIGHTBLUE);
//
		final PhongMaterial blueMaterial = new PhongMaterial();
		blueMaterial.setDiffuseColor(Color.BLUE);
		blueMaterial.setSpecularColor(Color.LIGHTBLUE);
//
		final PhongMaterial darkGreyMaterial = new PhongMaterial();
		darkGreyMaterial.setDiffuseColor(Color.DARKGREY);
		darkGreyMaterial.setSpecularColor(Color.GREY);
//
		final PhongMaterial lightGreyMaterial = new PhongMaterial();
		lightGreyMaterial.setDiffuseColor(Color.LIGHTGREY);
		lightGreyMaterial.setSpecularColor(Color.LIGHTGREY);		
/**************************************************************************************************************************************************************
 * Robot body, arm joint and gripper hinge
 **************************************************************************************************************************************************************/
		final Sphere bodySphere = new Sphere(45.0);
		bodySphere.setMaterial(darkGreyMaterial);
//
		final Sphere arm_core = new Sphere(15.0);
		arm_core.setMaterial(whiteMaterial);
		arm_core.setTranslateX(0);
// This is middle core of gripper 
		robot_gripper_hinge = new Sphere(17);
		robot_gripper_hinge.setMaterial(redMaterial);
		robot_gripper_hinge.setTranslateZ(0);

		
		final Cylinder armSide = new Cylinder(5, 70);

		armSide.setMaterial(blueMaterial);
		armSide.setTranslateX(35);
		armSide.setRotationAxis(Rotate.Z_AXIS);
		armSide.setRotate(90);
		
		final Cylinder grapSide = new Cylinder(5, 72);
		grapSide.setMaterial(darkGreyMaterial);
		grapSide.setTranslateX(20);
		grapSide.setRotationAxis(Rotate.Z_AXIS);
		grapSide.setRotate(90);
//
		final Sphere arm_elbow = new Sphere(15.0);
		arm_elbow.setMaterial(lightGreyMaterial);
//
		final Sphere arm_wrist = new Sphere(15.0);
		arm_wrist.setMaterial(lightGreyMaterial);
//
		final Sphere arm_ptr = new Sphere(15.0);
		arm_ptr.setMaterial(lightGreyMaterial);
//
		arm_elbow.setTranslateX(25);
		arm_elbow.setTranslateZ(15);
		arm_elbow.setTranslateY(140);
//
		arm_wrist.setTranslateX(136);
		arm_wrist.setTranslateZ(15);
		arm_wrist.setTranslateY(245);
//
		arm_ptr.setTranslateX(260);
		arm_ptr.setTranslateZ(15);
		arm_ptr.setTranslateY(150);
		
		robot_base.getChildren().add(robot_body);
		robot_base.getChildren().add(robot_arm_side);
		
		robot_arm_form.getChildren().add(robot_grap_side);
		
		robot_body.getChildren().add(bodySphere);
		robot_arm_side.getChildren().add(robot_arm_form);
		robot_grap_side.getChildren().add(robot_grap_form);
		
		robot_arm_form.getChildren().add(arm_core);
		robot_grap_form.getChildren().add(robot_gripper_hinge);
		
		robot_arm_side.getChildren().add(armSide);
		robot_grap_side.getChildren().add(grapSide);
		
		// The offsets match the cylinder lengths, 70 and 72, so each child frame starts at the end
		// of its parent's cylinder.
		robot_arm_form.setTx(70);
		robot_grap_form.setTx(72);
		// This Z value is overwritten two lines below; only -30 takes effect.
		robot_base.setTz(-40);
		robot_base.setTy(30);
		robot_base.setTz(-30);
		robot_XYZ.getChildren().add(robot_base);
		robot_grap_side.setRotateY(80);
		robot_base.setRotateY(135);
		robot_arm_form.setRotateY(- 140);
/**************************************************************************************************************************************************************
 * Building the checkered field
 **************************************************************************************************************************************************************/
		CaDSEV3RobotXForm aCaDSField = new CaDSEV3RobotXForm();
		// Counts cells across the whole board, not per column, so the extra increment at the end
		// of each column shifts the pattern and gives a checkerboard even though each column has
		// an even count of 8 cells.
		int c_idx = 0;
		// With BOARD_SIZE 320 and cells of 40, the board is 8 by 8 = 64 rectangles.
		for ( int i = 0; i < BOARD_SIZE; i += WIDTH ) {
			for ( int j = 0; j < BOARD_SIZE; j += HEIGHT,c_idx++ ) {
				if ( c_idx % 2 == 0 ) {
					Rectangle aCell = new Rectangle(i, j, WIDTH, HEIGHT);
					aCell.getStyleClass().add("gradientField");
					aCaDSField.getChildren().add(aCell);
				} else {
					Rectangle aCell = new Rectangle(i, j, WIDTH, HEIGHT);
					aCell.getStyleClass().add("gradientField");
					aCell.setStroke(Color.BLACK);
					aCell.setFill(Color.GRAY);
					aCaDSField.getChildren().add(aCell);
				}
			}
			c_idx++;
		}
		aCaDSField.setRotateY(-40);
		aCaDSField.setRotateX(-20);
		aCaDSField.setRotateZ(30);
		
		aCaDSField.setTy(-140);
		aCaDSField.setTz(-120);
		aCaDSField.setTx(-30);

		aCaDSField.getChildren().add(arm_elbow);
		aCaDSField.getChildren().add(arm_wrist);
		aCaDSField.getChildren().add(arm_ptr);
/**************************************************************************************************************************************************************
 * Building the form -> Rectangle (field) + Robot (3dGrapper) + Root (z=0)
 **************************************************************************************************************************************************************/
		aRobotSkel.getChildren().add(aCaDSField);
		aRobotSkel.getChildren().add(robot_XYZ);
		aRobotSkel.getChildren().add(robot_root);
		aRobotSkel.setTx(-20);
		aRobotSkel.setTy(-20);
		aRobotSkel.setTz(10);
	
		// Puts the arm at the stored counters so the model matches the current position even if
		// the counters already moved before the scene was built.
		robot_arm_side.setRotateZ(H_COUNTER);
		robot_arm_side.setRotateY(V_COUNTER);
		
		world.getChildren().addAll(aRobotSkel);
		myGUI = this;
	}
	@Override
	public void start(Stage primaryStage) {
// the depth test flag on
		root.getChildren().add(world);
		// Depth testing is needed so nearer 3D shapes hide farther ones instead of being drawn in
		// order added.
		root.setDepthTest(DepthTest.ENABLE);
		buildCamera();
		buildAxes();
		buildGripper();

// build scene
		Scene scene = new Scene(root, 1024, 768, true);
		scene.setFill(Color.WHITE);
		handleKeyboard(scene, world);
		handleMouse(scene, world);
		primaryStage.setTitle("Robot Lab - Lego Gripper Simulation "+VERSION);
		primaryStage.setScene(scene);
		primaryStage.show();
		scene.setCamera(camera);
	}

	// example of using GUI from another class
	public static void startGUI(String[] args) {
		// launch blocks until the window closes, and then the whole JVM exits, stopping the
		// watchdog threads as well.
		launch(args);
		System.exit(0);
	}
	public synchronized int getVerticalStatus() {
		return V_COUNTER;
	}	
	public synchronized int getHorizontalStatus() {
		return H_COUNTER;
	}
	/**
	 * Throws until buildGripper has set the singleton, so callers must be ready to retry.
	 */
	public synchronized static CaDSEV3RobotGUI getGUI() throws Exception {
		if (myGUI==null){
			throw new Exception();
		}
		return myGUI;
	}
/************************************************************************************************************************************
 * State flag of the gripper: doClose() sets it and colors the hinge red,
 * doRelease() clears it and colors the hinge green.
 ***********************************************************************************************************************************/
	public synchronized boolean isClosed() {
		return isClosed;
	}
	private synchronized void setClosed(boolean isClosed) {
		this.isClosed = isClosed;
	}

}
