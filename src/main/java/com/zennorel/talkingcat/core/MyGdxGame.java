/*
 * Runs a libGDX app in which a 3D cat in a room reacts to buttons, taps, drags and a sound
 * manager's talk and listen state. create sets up rendering, the camera, input, particles and
 * sounds, and queues the models; render polls the AssetManager each frame until doneLoading builds
 * the scene and buttons. After that, render steps the animation controllers, slides props and
 * walks the cat toward goals, then draws the 3D scene, the stage and the 2D particles. One
 * currentAction, with its ActionState, is the shared state: input handlers check it, rendering
 * uses it to pick props, and animation listeners and per-frame movement advance it. When the cat
 * is away from the origin, an action first runs it home, and arriving there starts the action.
 */
package com.zennorel.talkingcat.core;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.model.Animation;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController.AnimationDesc;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Stack;

public class MyGdxGame extends InputAdapter implements ApplicationListener {
	/**
	 * Pairs an interaction name with its progress. A new action starts as Activated, and the prop
	 * drawing and movement code treats Activated as not started yet.
	 */
	public class Action{
		ActionState state = ActionState.Activated;
		ActionName name = ActionName.None;
		public Action(ActionName an){
			name = an;
		}

		/**
		 * Overload, not an override of Object.equals: it compares only the stored name with an
		 * ActionName, so it is picked only when the argument's static type is ActionName.
		 */
		public boolean equals(ActionName anotherAction) {
			return this.name == anotherAction;
		}
	}

	/**
	 * One value per interaction that can own currentAction; None is only the field default before
	 * the constructor sets the real name.
	 */
	public enum ActionName{
		Present,
		Heart,
		Eat,
		Home,
		Dance,
		Cucumber,
		Cake,
		Frfr,
		Talk,
		Listen,
		None

	}
	/**
	 * Progress in the order listed. Starting means a prop is sliding in and InProcess means the
	 * cat's animation is running. Finishing means the prop is sliding back out. Only the cucumber
	 * flow reaches Ended: the cucumber is hidden, but the action stays set so goHome and touchUp
	 * can end it.
	 */
	public enum ActionState{
		Activated,
		Starting,
		InProcess,
		Finishing,
		Ended,
	}

	/**
	 * Each name is appended to "Armature.002|" to build a cat animation id, and some to
	 * "Armature|" for prop models. onEnd turns ids back into values with valueOf, so the names
	 * must match the model's animation ids exactly.
	 */
	public enum GameAnimation{
		Talk,
		Run,
		Blink,
		Hello,
		Cucumber,
		Walk,
		SitBlink,
		SitAhBlink,
		Fear,
		RotateHearts,
		Jump,
		
		EatStart,
		EatEnd,
		Chew,
		Chew1,
		Chew2,
		Chew3,
		Chew0,
		
		DanceCat,
		Hide,
		
		PeaceMove,
		PeaceEat,
		CakeStart,
		
		EatCakeStart,
		EatCakeEnd,
		EatCakeChew,
		
		FrFrStart, 
		FrFr,
		
		ToptopStart,
		Toptop,		
		
		Lay,
		LayUp,		
		Upping,
		Sit,
		SitLeak,
		SitStay,
		LayDown,
		
		ListenStart,
		Listen;
	}
	/**
	 * Rebuilds the idle sequence that plays after a few Blink cycles. rn.nextInt(4) % 3 is 0 for
	 * draws 0 and 3, so half the time the cat only lies down. Otherwise four entries are pushed,
	 * and because playback reads the top and onEnd pops it, they play as Toptop, ToptopStart,
	 * Upping, Upping.
	 */
	public void updateAnimationRest (){
		animationsRest.clear();
		
		if(rn.nextInt(4) %3 == 0){
			animationsRest.push(GameAnimation.LayDown);
		} else {
			animationsRest.push(GameAnimation.Upping);
			animationsRest.push(GameAnimation.Upping);
			animationsRest.push(GameAnimation.ToptopStart);
			animationsRest.push(GameAnimation.Toptop);
		}
	}
	
	/**
	 * Returns a new vector, so callers may change it freely. A null object gives (0,0,0). Across
	 * this class, equality with new Vector3() is the test for "cat is at home".
	 */
	private Vector3 getTranslation (GameObject inst){
		Vector3 position = new Vector3();		
		if(inst != null)
			return inst.transform.getTranslation(position); 
		return position;		
	}
	/**
	 * Point the cat faces when it stops. lookAt changes its argument in place, so every caller
	 * passes a copy of this vector.
	 */
	Vector3 lookAtZero = new Vector3(0, 0, 5.0f);
	/**
	 * Target of the current walk or run. While it is non-null and a Walk or Run clip plays, render
	 * steps the cat toward it; null means standing still.
	 */
	Vector3 currentGoalPosition = null;
	private float rotateAngle = 0;
	/**
	 * Length of the talk segment; doneLoading replaces it with the Talk clip's duration divided by
	 * 60.
	 */
	float talkAnimationFrameDuration = 0.1f;
	
	String catPath = "data/cat.g3db";
	String roomPath = "data/room.g3db";
	String heartPath = "data/heart.g3db";
	String bowlPath = "data/bowl.g3db";
	String cucumberPath = "data/cucumber.g3db";
	String presentBoxPath = "data/presentbox.g3db";
	String cakePath = "data/cake.g3db";
	protected GameObject cat;
	protected GameObject heart;
	protected GameObject tree;
	protected GameObject bowl;
	protected GameObject cake;
	protected GameObject cucumber;
	protected GameObject presentBox;
	protected GameObject ball;
	protected GameObject sofa;
	AnimationController catAnimationController;
	AnimationController heartAnimationController;
	AnimationController bowlAnimationController;
	AnimationController cakeAnimationController;
	AnimationController presentBoxAnimationController;
    GameObject catnode;

	/**
	 * When false, setAnimation ignores every request.
	 */
	Boolean isCat = true;
	Action currentAction = null;
	/**
	 * Idle sequence filled by updateAnimationRest; the top is the clip playing now, and onEnd pops
	 * it.
	 */
	Stack<GameAnimation> animationsRest = new Stack<GameAnimation>();
	
	/**
	 * Cat speeds in world units per second, used by the movement step in render.
	 */
	private float speedWalk = 2;
	private float speedRun = 7;
	
	public ModelBatch modelBatch;
	public Array<GameObject> instances = new Array<GameObject>();
	public Array<GameObject> lights = new Array<GameObject>();
	public Environment environment;
	public PerspectiveCamera cam;
	public CameraInputController camController;
	public AssetManager assets;
	public boolean loading;
	SpriteBatch spriteBatch;
	GameAnimation2D loadingAnimation; 
	private Texture loadingBackground;
	
	/**
	 * Only the width is used: scale = screen width / 480, so on a 960-pixel-wide screen scale is 2
	 * and a 70-unit button is 140 pixels.
	 */
	private static final float VIRTUAL_WIDTH = 480;
	private static final float VIRTUAL_HEIGHT = 320f;
	protected Label label;
	protected BitmapFont font;
	protected StringBuilder stringBuilder; 
	protected Stage stage;
  	
	private SoundManager soundManager;
	private AndroidActionManager actionManager;
	private SettingsManager settingsManager;
	private IAdvertizementManager  advertizementManager;

	Sound heartSound;
	Sound giftSound;
	Sound nyamnyam;	
	Sound cucumberSound;
	Music mrrmrr;		
	Music danceMusic;
	
	/**
	 * Locked button whose ad is showing; onAdDisplayed advances its texture and then clears this
	 * field.
	 */
	GameButton heartButton;
	GameButton cakeButton;
	GameButton currentButton;
	GameButton cucumberButton;
	
	/**
	 * Only stores the platform services; GL resources are created later in create, once a GL
	 * context exists.
	 */
	public MyGdxGame(AndroidActionManager am, SoundManager sm, SettingsManager settingsManager, IAdvertizementManager advManager) {
		super();
		soundManager = sm;
		actionManager = am;
		this.settingsManager = settingsManager;
		this.advertizementManager = advManager;
	}
		
	List < GameAnimation2D > animations = new ArrayList< GameAnimation2D >();
	ParticleEffect peSparks;
	ParticleEffect peHearts;
	ParticleEffect peSplash;
	/**
	 * Set by showSplashAnimationOverButton; render draws the splash until the effect completes,
	 * then resets this flag.
	 */
	boolean showSplashAnimation = false;
	/**
	 * Fireworks currently live; startFirework caps the list at three bursts.
	 */
	List<ParticleEffect> peFirework = new ArrayList <ParticleEffect>(); 
	
	@Override
	public void create () {		
		// Read first because it decides whether the drag hint texture is loaded at all.
		dragDemoShow = this.settingsManager.getDragDemo();
		 spriteBatch = new SpriteBatch();
		 
		 loadingBackground = new Texture(Gdx.files.internal("data/loading.jpg"));
		 if(dragDemoShow)
			 dragDemoIcon = new Texture(Gdx.files.internal("data/dragicon.png"));
		 
		stage = new Stage();
		// Needs the graphics size, so it can only be computed here and not in the field
		// initializer.
		scale = Gdx.graphics.getWidth() / VIRTUAL_WIDTH;
		font = new BitmapFont();
		label = new Label(" ", new Label.LabelStyle(font, Color.WHITE));		
		stage.addActor(label);
		stringBuilder = new StringBuilder();

		
		loadingAnimation = new GameAnimation2D("loading", 4, 0.5f);

		
        modelBatch = new ModelBatch();
        environment = new Environment();
        // Ambient light plus one directional light pointing down and toward -z; each lit model
        // drawn with this environment gets both.
        environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.4f, 0.4f, 0.4f, 0.5f));        
        DirectionalLight dirLight = new DirectionalLight().set(0.5f, 0.5f, 0.5f, -0.5f, -2f, -3f);        
        environment.add(dirLight);             
                            
        // 40-degree field of view, placed on +z at 5.2 and looking at the origin where the cat
        // sits at home. near 1 keeps geometry closer than one unit from being drawn.
        cam = new PerspectiveCamera(40, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        cam.position.set(0f, 0f, 5.2f);
        cam.lookAt(0,0,0);
        cam.near = 1f;
        cam.far = 300f;
        cam.update();        

        // Not registered as an input processor; render only calls its update.
        camController = new CameraInputController(cam);        
        
        // The stage comes first, so taps on buttons are handled there before the cat's touch
        // handlers in this class see them.
        Gdx.input.setInputProcessor(new InputMultiplexer(stage,this));
        
        // Loads are only queued here. render calls assets.update each frame until it reports
        // completion, and then doneLoading builds the objects.
        assets = new AssetManager();
        assets.load(catPath, Model.class);
        assets.load(roomPath, Model.class);
        assets.load(heartPath, Model.class);       
        assets.load(bowlPath, Model.class);
        assets.load(cakePath, Model.class);   
        assets.load(presentBoxPath, Model.class);
        assets.load(cucumberPath, Model.class);

        peSparks = new ParticleEffect();
        peSparks.load(Gdx.files.internal("particles/spark"), Gdx.files.internal("particles"));
        // Only the first sparks emitter is centred on the screen, while every heart emitter is
        // centred.
        peSparks.getEmitters().first().setPosition(Gdx.graphics.getWidth()/2, Gdx.graphics.getHeight()/2);
		
        peHearts = new ParticleEffect();
        peHearts.load(Gdx.files.internal("particles/heart"), Gdx.files.internal("particles"));
		for(ParticleEmitter e : peHearts.getEmitters()){
			e.setPosition(Gdx.graphics.getWidth()/2, Gdx.graphics.getHeight()/2);
		}
		
        peSplash = new ParticleEffect();
        peSplash.load(Gdx.files.internal("particles/splash"), Gdx.files.internal("particles"));

        heartSound = Gdx.audio.newSound(Gdx.files.internal("sounds/heartssound.ogg"));	        
        danceMusic = Gdx.audio.newMusic(Gdx.files.internal("sounds/jinglebellssong.ogg"));
        giftSound = Gdx.audio.newSound(Gdx.files.internal("sounds/giftsound.ogg"));
        nyamnyam = Gdx.audio.newSound(Gdx.files.internal("sounds/nyamnyam.ogg"));
        mrrmrr = Gdx.audio.newMusic(Gdx.files.internal("sounds/mrrrrmrrr.ogg"));
        cucumberSound = Gdx.audio.newSound(Gdx.files.internal("sounds/cucumber.ogg")); 
        
        // Fills the idle sequence so the first Blink loop has something to switch to.
        updateAnimationRest();
        
	    // While true, render polls assets and shows the loading screen, setAnimation ignores calls
	    // and the touch handlers do nothing.
	    loading = true;
	}
	/**
	 * Defaults to 1 until create measures the screen; createButtons multiplies sizes and margins
	 * by it.
	 */
	private static float scale = 1;
	
	/**
	 * Builds a button from the GameButton factory, places and sizes it, wires the listener and
	 * adds it to the stage, so it is drawn and gets taps with the stage.
	 */
	private GameButton createButton(String imagePath, float size, float posX, float posY, ClickListener listener){
		GameButton button = GameButton.getButton(imagePath);
		button.setPosition(posX, posY);
		button.setSize(size);
		button.addListener(listener);
		stage.addActor(button);
		return button;
	}
	
	/**
	 * Same as the single-image version, but for buttons with several textures; the listeners read
	 * textureIndex to tell locked from unlocked.
	 */
	private GameButton createButton(String imagePath, int textureCount, float size, float posX, float posY, ClickListener listener){
		GameButton button = GameButton.getButton(imagePath, textureCount);
		button.setPosition(posX, posY);
		button.setSize(size);
		button.addListener(listener);
		stage.addActor(button);
		return button;
	}

	/**
	 * Reports the tap and opens the rating flow; it is blocked while the drag hint shows.
	 */
	ClickListener buttonLikeClickListener = new ClickListener(){
		@Override
		public void clicked(InputEvent event, float x, float y) {
			if(dragDemoShow) return;
			hideThoughtButton();
			actionManager.reportAction("RateApp");
			actionManager.rateApp();			
		}
	};

	ClickListener buttonHomeClickListener = new ClickListener(){
		@Override
		public void clicked(InputEvent event, float x, float y) {
			goHome();
		}
	};
	
	/**
	 * Allowed only when there is no action, or when the cucumber action has Ended with the cat by
	 * the sofa. From the cucumber state the cat returns through the sofa waypoints; otherwise a
	 * Home action runs it straight to the origin. A cat already at home just lies down, and
	 * userdrag is cleared there so a later arrival lies down too.
	 */
	public void goHome(){
		if(dragDemoShow) return;
		hideThoughtButton();
		boolean allowed = currentAction == null || (currentAction != null && currentAction.equals(ActionName.Cucumber) && currentAction.state == ActionState.Ended);
		if(!allowed)				return;
		if(!getTranslation(cat).equals(new Vector3())){
			if(currentAction != null && currentAction.equals(ActionName.Cucumber)){
				animationRoadHomeFromCucumber(new Vector3());
			} else {
				currentAction = new Action(ActionName.Home);
				animationHome();
			}
			// In the cucumber branch, animationRoadHomeFromCucumber has already replaced
			// currentAction with a Home action, so both branches report "Home".
			actionManager.reportAction(currentAction.name.toString());
		}else{
			userdrag = false;
			setAnimation(GameAnimation.LayDown);
		}
	}
	
	/**
	 * Called once an ad has shown: the pending button moves off texture 0, so its next tap runs
	 * the action instead of asking for another ad.
	 */
	public void onAdDisplayed(){
		if(currentButton != null){
			currentButton.iterateTexture();
			showSplashAnimationOverButton(currentButton);
			currentButton = null;
		}
	}
	
	/**
	 * Centres every splash emitter on the button, in stage coordinates, and restarts the effect.
	 */
	public void showSplashAnimationOverButton(GameButton button){
		showSplashAnimation = true;
		for(ParticleEmitter e : peSplash.getEmitters()){
			e.setPosition(button.getX() + button.getWidth() * 0.5f, button.getY() + button.getHeight() * 0.5f);
		}		
		peSplash.start();
	}
	
	/**
	 * Food is not locked behind an ad. If the cat is away, it runs home first, and render's
	 * arrival switch then calls animationEatStart.
	 */
	ClickListener buttonEatClickListener = new ClickListener(){
		@Override
		public void clicked(InputEvent event, float x, float y) {
			if(dragDemoShow) return;
			if(currentAction != null) return;
			hideThoughtButton();
			
			currentAction = new Action(ActionName.Eat);
			actionManager.reportAction(currentAction.name.toString());
				
			if(!getTranslation(cat).equals(new Vector3())){
				animationHome();
			}else{
				animationEatStart();
			}							
		}
	};
	
	ClickListener buttonCakeClickListener = new ClickListener(){
		@Override
		public void clicked(InputEvent event, float x, float y) {
			if(dragDemoShow) return;
			if(currentAction != null) return;
			hideThoughtButton();
			// Texture index 0 means locked: the tap only requests an ad and remembers this button
			// for onAdDisplayed. Any other index runs the action and advances the texture.
			if(cakeButton.textureIndex == 0){
				currentButton = cakeButton;
				advertizementManager.showAds(true);
			}else{
				currentAction = new Action(ActionName.Cake);
				actionManager.reportAction(currentAction.name.toString());
					
				if(!getTranslation(cat).equals(new Vector3())){
					animationHome();
				}else{
					animationCakeStart();
				}
				cakeButton.iterateTexture();
			}
										
		}
	};

	ClickListener buttonHeartClickListener = new ClickListener(){
		@Override
		public void clicked(InputEvent event, float x, float y) {
			if(dragDemoShow) return;
			if(currentAction != null) return;
			hideThoughtButton();
			// Same lock-and-ad pattern as the cake button. The heart thought button shares this
			// listener, so tapping it follows the same steps.
			if(heartButton.textureIndex == 0){
				currentButton = heartButton;
				advertizementManager.showAds(true);
			}else{
				
				currentAction = new Action(ActionName.Heart);
				actionManager.reportAction(currentAction.name.toString());
					
				if(!getTranslation(cat).equals(new Vector3())){
					animationHome();
				}else{
					animationHearts();
				}
				heartButton.iterateTexture();	
			}						
		}
	};
	
	ClickListener cucumberClickListener = new ClickListener(){
		@Override
		public void clicked(InputEvent event, float x, float y) {
			if(dragDemoShow) return;
			if(currentAction != null) return;
			hideThoughtButton();
			// Same lock-and-ad pattern; the cucumber thought button shares this listener.
			if(cucumberButton.textureIndex == 0){
				currentButton = cucumberButton;
				advertizementManager.showAds(true);
			}else{
				
				currentAction = new Action(ActionName.Cucumber);
				actionManager.reportAction(currentAction.name.toString());
					
				if(!getTranslation(cat).equals(new Vector3())){
					animationHome();
				}else{
					animationCucumberStart();
				}	
				cucumberButton.iterateTexture();				
			}									
		}
	};

	/**
	 * Reports the tap and hands off to playNow; it is blocked while the drag hint shows.
	 */
	ClickListener buttonPlayNowClickListener = new ClickListener(){
		@Override
		public void clicked(InputEvent event, float x, float y) {	
			if(dragDemoShow) return;
			hideThoughtButton();
			actionManager.reportAction("PlayNow");
			actionManager.playNow();			
		}
	};

	ClickListener buttonDanceClickListener = new ClickListener(){
		@Override
		public void clicked(InputEvent event, float x, float y) {
			if(dragDemoShow) return;
			if(currentAction != null) return;
			hideThoughtButton();
			
			// Dance needs no prop. animationDance starts the clip and music, and the DanceCat
			// onEnd handler clears the action.
			currentAction = new Action(ActionName.Dance);
			actionManager.reportAction(currentAction.name.toString());
			
			if(!getTranslation(cat).equals(new Vector3())){
				animationHome();
			}else{
				animationDance();
			}							
		}
	};
	
	ClickListener buttonPresentClickListener = new ClickListener(){
		@Override
		public void clicked(InputEvent event, float x, float y) {
			if(dragDemoShow) return;
			if(currentAction != null) return;
			hideThoughtButton();
			
			// Arrival at home, or an immediate call when the cat is already there, starts the box
			// sliding in through animationPresentBoxStart.
			currentAction = new Action(ActionName.Present);
			actionManager.reportAction(currentAction.name.toString());
			
			if(!getTranslation(cat).equals(new Vector3())){
				animationHome();
			}else{
				animationPresentBoxStart();
			}
				
		}
	};
	
	/**
	 * Stacks the left column bottom to top as like, home, food, cake, heart, and the right column
	 * as play-now, cucumber, dance, present. For example, with scale 2 and a 50-pixel banner, like
	 * sits at y 50 and home at 50 + 140 + 10 = 200.
	 */
	public void createButtons(){
		float buttonSize = 70 * scale;
		float marginRight = 5 * scale;
		float marginBottom = advertizementManager.getBannerHeight();
		// A zero banner height falls back to a fixed 70, which is not multiplied by scale.
		if(marginBottom == 0){
			marginBottom = 70;
		}
		float marginTop = 5 * scale;
				
		//left
		
		GameButton buttonLike = createButton("data/like.png", buttonSize, marginRight, marginBottom, buttonLikeClickListener);
		
		// Each button's y is the previous button's top plus marginTop, so changing one size shifts
		// every button above it.
		GameButton buttonHome = createButton("data/button.png", buttonSize,
				marginRight, 
				buttonLike.getY() + buttonLike.getHeight() + marginTop, 
				buttonHomeClickListener);

		// Point slightly right of and below the home button's corner; createButtons only sets it.
		this.thumbPositionGoal = new Vector2(
				buttonHome.getX() + buttonHome.getWidth() * 0.3f, 
				buttonHome.getY() - buttonHome.getHeight() * 0.2f);
		
		GameButton feedMeButton = createButton("data/food.png", buttonSize,
				marginRight, 
				buttonHome.getY() + buttonHome.getHeight() + marginTop, 
				buttonEatClickListener);

		cakeButton = createButton("data/buttoncake_", 3, buttonSize,
				marginRight, 
				feedMeButton.getY() + feedMeButton.getHeight() + marginTop, 
				buttonCakeClickListener);	
				
		heartButton = createButton("data/button_heart_", 3, buttonSize,
				marginRight, 
				cakeButton.getY() + cakeButton.getHeight() + marginTop, 
				buttonHeartClickListener);	
	
		//right
		float marginLeft = stage.getViewport().getWorldWidth() - marginRight  - buttonLike.getWidth();
		// marginLeft is the x of the right-hand column: world width minus the margin and one
		// button width.
		GameButton buttonPlayNow = createButton("data/playnow.png", buttonSize, 
				marginLeft,
				marginBottom, 
				buttonPlayNowClickListener);

		cucumberButton = createButton("data/cucumber_", 3, buttonSize, 
				marginLeft,
				buttonPlayNow.getY() + buttonPlayNow.getHeight() + marginTop,
				cucumberClickListener);
		
		GameButton danceButton = createButton("data/music.png", buttonSize, 
				marginLeft,
				cucumberButton.getY() + cucumberButton.getHeight() + marginTop,
				buttonDanceClickListener);				
		
		createButton("data/buttonPresent.png", buttonSize, 
				marginLeft,
				danceButton.getY() + danceButton.getHeight() + marginTop,				
				buttonPresentClickListener);
		
		//hidden buttons for cat's thoughts
		heartThoughtButton = createButton("data/thought_heart.png", buttonSize * 2,
				Gdx.graphics.getWidth() - buttonSize * 2,
				Gdx.graphics.getHeight() - buttonSize * 2,				
				buttonHeartClickListener);
		
		// The three thought buttons are double size, start hidden and share their matching
		// button's listener. showThoughtButton reveals one at a time, and the flipped texture is
		// used when it sits on the cat's left.
		heartThoughtButton.setVisible(false);
		heartThoughtButton.setFlippedTexture("data/thought_heart_left.png");
		thoughtButtons.add(heartThoughtButton);

		cucumberThoughtButton = createButton("data/thought_cucumber.png", buttonSize * 2,
				Gdx.graphics.getWidth() - buttonSize * 2,
				Gdx.graphics.getHeight() - buttonSize * 2,				
				cucumberClickListener);
		
		cucumberThoughtButton.setVisible(false);
		cucumberThoughtButton.setFlippedTexture("data/thought_cucumber_left.png");
		thoughtButtons.add(cucumberThoughtButton);
		
		cakeThoughtButton = createButton("data/thought_cake.png", buttonSize * 2,
				Gdx.graphics.getWidth() - buttonSize * 2,
				Gdx.graphics.getHeight() - buttonSize * 2,				
				buttonCakeClickListener);
		
		cakeThoughtButton.setVisible(false);
		cakeThoughtButton.setFlippedTexture("data/thought_cake_left.png");
		thoughtButtons.add(cakeThoughtButton);
								
	}
	
	/**
	 * Props start off to one side at x ±1.2 and slide to a point in front of the home spot, at z
	 * 1.0 to 1.5; on finishing they slide back to their start.
	 */
	Vector3 bowlStartMovePosition = new Vector3(-1.2f, 0.0f, 0.2f);
	Vector3 bowlGoalPosition = new Vector3(0.0f, 0.0f, 1.0f);
	Vector3 cakeStartMovePosition = new Vector3(-1.2f, 0.0f, 0.2f);
	Vector3 cakeGoalPosition = new Vector3(0.0f, 0.0f, 1.1f);
	Vector3 cucumberStartMovePosition = new Vector3(1.2f, 0.0f, 0.2f);
	Vector3 cucumberGoalPosition = new Vector3(0.0f, 0.0f, 1.0f);
	Vector3 presentBoxStartMovePosition = new Vector3(1.2f, 0.0f, 0.2f);
	Vector3 presentBoxGoalPosition = new Vector3(0.1f, 0.0f, 1.5f);

	/**
	 * Waypoints for multi-leg runs. The last one pushed is visited first, and the render arrival
	 * code pops the next when the current goal is reached.
	 */
	Stack<Vector3> road = new Stack<Vector3>(); 
	
	/**
	 * Sets the goal to the origin before requesting Run, because setAnimation turns the cat toward
	 * currentGoalPosition only for Walk and Run. -1 means maxLoopCount loops, so the clip keeps
	 * running until arrival.
	 */
	public void animationHome(){
		currentGoalPosition = new Vector3();
		setAnimation(GameAnimation.Run, -1);
	}
	
	/**
	 * Pushes the destination, then goToSofaGoal, then topSofaGoal. The pop makes the sofa top the
	 * first goal, so the path is top of sofa, front of sofa, then the destination. The destination
	 * is copied, so later changes to the caller's vector do not move the goal.
	 */
	public void animationRoadHomeFromCucumber(Vector3 goalPosition){
		currentAction = new Action(ActionName.Home);
		road.clear();
		road.push(new Vector3(goalPosition));
		road.push(goToSofaGoal);
		road.push(topSofaGoal);		
		currentGoalPosition = road.pop();
		setAnimation(GameAnimation.Run,-1);	
	}
	
	/**
	 * Builds a new bowl controller, puts the bowl at its start and sets Starting, so render begins
	 * drawing it and renderBowl slides it in. Chew0 gives the bowl its starting pose.
	 */
	public void animationEatStart(){					
		nyamnyam.play();		
		setAnimation(GameAnimation.Blink, -1);			
		bowlAnimationController = new AnimationController(bowl); 
				
		currentAction.state = ActionState.Starting;
        bowl.transform.setToTranslation(bowlStartMovePosition);
        bowlAnimationController.setAnimation("Armature|"+GameAnimation.Chew0);			
        
}
	
	/**
	 * Called by renderBowl when the bowl arrives. The chain continues in listeners: EatStart ends,
	 * then Chew plays 3 loops, then EatEnd plays and the action moves to Finishing.
	 */
	public void animationEat(){
		currentAction.state = ActionState.InProcess;
		setAnimation(GameAnimation.EatStart);
	}	
	
	/**
	 * Blink plays while the cucumber slides in; renderCucumber calls animationCucumber when it
	 * arrives.
	 */
	public void animationCucumberStart(){
		setAnimation(GameAnimation.Blink, -1);				
		currentAction.state = ActionState.Starting;
        cucumber.transform.setToTranslation(cucumberStartMovePosition);
		
	}
	/**
	 * Point behind the sofa, computed in doneLoading; it is the last leg of the cucumber escape.
	 */
	Vector3 backSofaGoal = new Vector3();
	/**
	 * Pushes back, top, then front of sofa, and pops the front as the first goal, so the escape
	 * runs front, top, back. Fear's onEnd starts Run toward that goal, and render's Cucumber case
	 * pops the rest.
	 */
	public void animationCucumber(){
		road.clear();
		road.push(backSofaGoal);
		road.push(topSofaGoal);		
		road.push(goToSofaGoal);
		currentGoalPosition = road.pop();
	    	
		currentAction.state = ActionState.InProcess;
		cucumberSound.play();
		setAnimation(GameAnimation.Fear);		   
	}
	
	
	/**
	 * A new cake controller plays CakeStart while renderCake slides the cake in; arrival calls
	 * animationCake.
	 */
	public void animationCakeStart(){
		setAnimation(GameAnimation.Blink, -1);				
		currentAction.state = ActionState.Starting;
        cake.transform.setToTranslation(cakeStartMovePosition);
        cakeAnimationController =  new AnimationController(cake);
        cakeAnimationController.setAnimation("Armature|"+GameAnimation.CakeStart.toString());        
		
	}
	
	/**
	 * Replaces the controller again, so the PeaceMove listener is the only one attached; its end
	 * starts the cat eating.
	 */
	public void animationCake(){		
		currentAction.state = ActionState.InProcess;
		cakeAnimationController =  new AnimationController(cake);
		cakeAnimationController.setAnimation("Armature|"+GameAnimation.PeaceMove.toString(), new AnimationController.AnimationListener() {
			@Override
			public void onLoop(AnimationDesc animation) {
			}

			@Override
			public void onEnd(AnimationDesc animation) {
				eatCake();
			}			
		});		   			   	
	}
	
	/**
	 * EatCakeStart's onEnd starts EatCakeChew for 3 loops. Its onEnd sets Finishing and plays
	 * EatCakeEnd, and renderCake then slides the cake out and clears the action.
	 */
	public void eatCake(){
		nyamnyam.play();		
		setAnimation(GameAnimation.EatCakeStart);			   
	}
	
	public void animationDance(){
		setAnimation(GameAnimation.DanceCat);
		danceMusic.play();
	}

	/**
	 * The heart model is drawn only while the action is Heart and InProcess. The RotateHearts end
	 * clears currentAction, which also stops drawing the heart. Jump plays 2 loops, and the sparks
	 * restart from the screen centre.
	 */
	public void animationHearts(){
		
		heartAnimationController = new AnimationController(heart); 
		currentAction.state = ActionState.InProcess;
		setAnimation(GameAnimation.Jump, 2);
	
		peSparks.reset();
		peSparks.start();
		heartAnimationController.setAnimation("Armature.002|"+GameAnimation.RotateHearts.toString(), new AnimationController.AnimationListener() {
			
			@Override
			public void onLoop(AnimationDesc animation) {}
			
			@Override
			public void onEnd(AnimationDesc animation) {
				currentAction = null;	
			}
		});
		heartSound.play();

	}			

	/**
	 * A new controller is needed here because animationPresentBox sets its Open clip on this same
	 * instance.
	 */
	public void animationPresentBoxStart(){
		setAnimation(GameAnimation.Blink, -1);				
		presentBoxAnimationController = new AnimationController(presentBox); 
				
		currentAction.state = ActionState.Starting;
        presentBox.transform.setToTranslation(presentBoxStartMovePosition);		
	}
	
	/**
	 * Open, then ShowPresent, then Close run as nested listener callbacks. Close's end sets
	 * Finishing, so renderPresentBox slides the box back and clears the action.
	 */
	private void animationPresentBox(){
		currentAction.state = ActionState.InProcess;
		presentBoxAnimationController.setAnimation("Armature|Open", new AnimationController.AnimationListener() {
			@Override
			public void onLoop(AnimationDesc animation) {}
			
			@Override
			public void onEnd(AnimationDesc animation) {
				giftSound.play();
				setAnimation(GameAnimation.Jump, 2);								
				// Each burst is a copy that shares, without owning, the textures startFirework loaded
				// for it, so they are released here with the burst.
				for(ParticleEffect pe : peFirework)
					for(ParticleEmitter em : pe.getEmitters())
						for(Sprite sprite : em.getSprites())
							sprite.getTexture().dispose();
				peFirework.clear();
				startFirework();
				
				// Cycles the three present clips: presentNumber 0 gives 1, 1 gives 2, 2 gives 3
				// and 3 gives 1 again.
				int number = presentNumber % 3 + 1;
				presentNumber++;
				
				presentBoxAnimationController.setAnimation("Armature|ShowPresent"+number, new AnimationController.AnimationListener() {
					@Override
					public void onLoop(AnimationDesc animation) {}
					
					@Override
					public void onEnd(AnimationDesc animation) {
						closePresentBox();
					}
				});
			}		
		});
		
		
	}
	
	private void closePresentBox(){
		presentBoxAnimationController.setAnimation("Armature|Close", new AnimationController.AnimationListener() {
			@Override
			public void onLoop(AnimationDesc animation) {}
			
			@Override
			public void onEnd(AnimationDesc animation) {
				currentAction.state = ActionState.Finishing;				
			}
		});		
	}
	
	/**
	 * Count of boxes opened so far; it picks the next ShowPresent clip.
	 */
	int presentNumber = 0;
	Random rn = new Random();
	
	/**
	 * Adds a burst only while fewer than three exist. x is drawn from [200, width - 200), for
	 * example 200 to 1079 on a 1280-pixel screen, so the screen must be more than 400 pixels each
	 * way or nextInt gets a bound that is not positive.
	 */
	private void startFirework(){
		if(peFirework.size() < 3){
			ParticleEffect pe = new ParticleEffect();
			pe.load(Gdx.files.internal("particles/fireworkRoma"), Gdx.files.internal("particles"));
			ParticleEffect effect = new ParticleEffect(pe);			
			Array<ParticleEmitter> emitters = effect.getEmitters();
			
			float x = rn.nextInt(Gdx.graphics.getWidth() - 400) + 200;
			float y = rn.nextInt(Gdx.graphics.getHeight() - 400) + 200;		
			
			for(ParticleEmitter em :emitters){
				em.setPosition(x, y);
			}
			peFirework.add(effect);				
			effect.start();	
			// Restarts the spacing timer that updateDrawFirework checks.
			fireworkTimeAppearance = 0;
		}
	}
	
	float fireworkTimeAppearance = 0;
	/**
	 * Must run between spriteBatch.begin and end. It updates and draws bursts that are not
	 * complete, and once at least one burst exists and more than 0.8 s have passed since the last,
	 * it adds another until three exist.
	 */
	private void updateDrawFirework(float deltaTime){
		for (ParticleEffect pe : peFirework){		
			if(!pe.isComplete()){								
				pe.update(deltaTime);
				pe.draw(spriteBatch);
			}			
		}
		if(peFirework.size() > 0 && fireworkTimeAppearance > 0.8){
			startFirework();
		}
		fireworkTimeAppearance += deltaTime;

	}
	
	/**
	 * Scratch vector shared by isVisible and getObject; each call overwrites it.
	 */
	private Vector3 position = new Vector3();
	
	/**
	 * Runs once, from render, after the AssetManager reports every queued model loaded. It builds
	 * the scene objects, the sofa waypoints and the buttons, then clears loading.
	 */
	private  void doneLoading () {        
        Model model = assets.get(catPath, Model.class);
if(model !=null){
        cat = new GameObject(model);
        cat.id = "Cat";
        cat.radius = 0.7f;
        for(Material m : cat.materials){
        	// Face culling on every cat material; materials whose id contains "shadow" also turn
        	// depth testing off.
        	m.set(new IntAttribute(IntAttribute.CullFace));        	
        	if(m.id.toLowerCase().contains("shadow")){
        		m.set(new DepthTestAttribute(false));
        		
        	}
        }
        // For armature nodes, the node's global transform moves into the instance transform and
        // the node resets to identity, so the object's placement lives only in transform.
        for (int i = 0; i < model.nodes.size; i++) {
			String id = model.nodes.get(i).id;
			if(id.toLowerCase().contains("armature")){			
				GameObject instance = new GameObject(model, id, false);
				Node node = instance.getNode(id);
					instance.transform.set(node.globalTransform);
					node.translation.set(0, 0, 0);
					node.scale.set(1, 1, 1);
					node.rotation.idt();				
					instance.calculateTransforms();						            
				catnode = instance;
			}
		}
        
        catAnimationController = new AnimationController(cat);     
        for(Animation anim : cat.animations){
        	if(anim.id.contains("Talk")){
        		// Divides the Talk clip length by 60 to get the segment length used for lip sync.
        		talkAnimationFrameDuration = anim.duration / 60f;
        	}
        }
}
        Model bowlModel = assets.get(bowlPath, Model.class);
        if(bowlModel != null){
	        bowl = new GameObject(bowlModel);
	        bowlAnimationController = new AnimationController(bowl);
	        for(Material m : bowl.materials){
	        	// Only materials whose id contains "food" get the shininess, specular, diffuse and
	        	// bump settings.
	        	if(m.id.toLowerCase().contains("food")){
	        		m.set(new FloatAttribute(FloatAttribute.Shininess, 100));
					m.set(ColorAttribute.createSpecular(0,0,0,1));
					m.set(ColorAttribute.createDiffuse(1,1,1,1));
					m.set(new TextureAttribute(TextureAttribute.Bump));					
	        	}
	        }
        }
        
        Model cakeModel = assets.get(cakePath, Model.class);
        if(cakeModel != null){
	        cake = new GameObject(cakeModel);
	        cakeAnimationController = new AnimationController(cake);	
        }
        
        Model cucumberModel = assets.get(cucumberPath, Model.class);
        if(cucumberModel !=null){
        	cucumber = new GameObject(cucumberModel);
	        for(Material m : cucumber.materials){
	        	m.set(new FloatAttribute(FloatAttribute.Shininess, 100));
				m.set(ColorAttribute.createSpecular(0,0,0,1));
				m.set(ColorAttribute.createDiffuse(1,1,1,1));			
	        }
        }
        
        Model presentBoxModel = assets.get(presentBoxPath, Model.class);
        if(presentBoxModel !=null){
	        presentBox = new GameObject(presentBoxModel);
	        for(Material m : presentBox.materials){
	        	m.set(new IntAttribute(IntAttribute.CullFace));
	        	m.set(ColorAttribute.createSpecular(0,0,0,1));
				m.set(ColorAttribute.createDiffuse(1,1,1,1));
	        }
        }
        
        Model heartModel = assets.get(heartPath, Model.class);
        if(heartModel != null)
        	heart = new GameObject(heartModel);
        // Each room node becomes its own object with its placement moved into transform. The tree
        // is kept apart so render draws it after the cat, and every other node goes into
        // instances.
        Model roomModel = assets.get(roomPath, Model.class);
        for (int i = 0; i < roomModel.nodes.size; i++) {
			String id = roomModel.nodes.get(i).id;
			GameObject instance = new GameObject(roomModel, id, false);
			Node node = instance.getNode(id);
				instance.transform.set(node.globalTransform);
				node.translation.set(0, 0, 0);
					node.scale.set(1, 1, 1);
					node.rotation.idt();				
					instance.calculateTransforms();						            
			
			// contains matches any id with "sofa" in it, while the waypoint code further down
			// requires the id to equal "sofa".
			if(id.toLowerCase().contains("sofa"))
				sofa = instance;
				
			if(id.toLowerCase().equals("tree")){
				tree = instance;
			} else {
				instances.add(instance);
			}
			if(instance.materials.size > 0) {
								
				for(int j = 0; j < instance.materials.size; j++){
					Material m = instance.materials.get(j);
	        		m.set(new IntAttribute(IntAttribute.CullFace));
	        		// Waypoints use the sofa's position at the cat's height. For a sofa at
	        		// (2,0,-3) with radius 1: front (1.2,0,-2), top (1.2,0,-4), back (2,0,-4). The
	        		// values are rebuilt from fresh vectors for each material, so repeats give the
	        		// same result.
	        		if(id.toLowerCase().equals("sofa")){
						goToSofaGoal = getTranslation(sofa);						
						goToSofaGoal.y = getTranslation(cat).y;						
						topSofaGoal = new Vector3(goToSofaGoal); 
						backSofaGoal = new Vector3(goToSofaGoal);
						goToSofaGoal.z += 1.0f * sofa.radius;
						goToSofaGoal.x -= 0.8 * sofa.radius;
						
						
						topSofaGoal.z -= sofa.radius;
						topSofaGoal.x -= sofa.radius * 0.8f;
						backSofaGoal.z -= sofa.radius;
	        		}
	        		if(id.toLowerCase().equals("tree")){
	        			
	        			m.set(new DepthTestAttribute(false));
						m.set(new FloatAttribute(FloatAttribute.Shininess, 100));
						m.set(ColorAttribute.createSpecular(0,0,0,1));
						m.set(ColorAttribute.createDiffuse(1,1,1,1));
						m.set(new TextureAttribute(TextureAttribute.Bump));
						
					}
				}
			}
		}
        // The buttons need scale and the stage from create, and are added only now. The stage is
        // drawn only after loading, so they appear with the scene.
        createButtons();
        loading = false;
        // Comes after loading is cleared, because setAnimation ignores every request while loading
        // is true.
        if(isCat)setAnimation(GameAnimation.Blink, -1);
    }
	/**
	 * True while the current clip is already a Blink, so a repeat request does not restart it.
	 * contains also matches SitBlink and SitAhBlink.
	 */
	private boolean canNotBlink(){
		return catAnimationController.current != null && 			
				catAnimationController.current.animation.id.contains(GameAnimation.Blink.toString());
	}
	
	/**
	 * Talk is allowed only when there is no action, or a Talk or Listen action, and the cat is
	 * blinking, talking or listening. contains lets Listen cover ListenStart. render sets a Talk
	 * action before asking, so the action half passes while speech plays.
	 */
	private boolean canNotTalk(){
		boolean blinking = (catAnimationController.current != null && 
				catAnimationController.current.animation.id.contains(GameAnimation.Blink.toString()));

		boolean listen = (catAnimationController.current != null && 
				catAnimationController.current.animation.id.contains(GameAnimation.Listen.toString()));
		
		boolean talking = (catAnimationController.current != null &&
				catAnimationController.current.animation.id.contains(GameAnimation.Talk.toString()));
		
		boolean otherActionTakesPlace = (currentAction != null && 
				(currentAction.equals(ActionName.Talk) || currentAction.equals(ActionName.Listen)));
		
		return !((currentAction == null || otherActionTakesPlace) && (blinking || talking || listen));
	}
	
	/**
	 * Turns the cat to face a point at its current spot. The direction's z is negated before
	 * setToLookAt and the matrix's rotation is applied. Any earlier rotation is dropped, and the
	 * argument is changed by sub, so callers pass copies.
	 */
	private void lookAt(Vector3 position){
	
		Vector3 currentPosition = getTranslation(cat);
		Vector3 lookAtPosition = position.sub(currentPosition).nor();
		lookAtPosition.z *= -1;
		Matrix4 rotation = new Matrix4();
		rotation.setToLookAt(lookAtPosition.scl(100f), Vector3.Y);
		Quaternion qRotation = new Quaternion();
		rotation.getRotation(qRotation);									
		
		cat.transform.setToTranslation(currentPosition);
		cat.transform.rotate(qRotation);
	}
	
	/**
	 * With offset -1 the whole clip loops; otherwise a segment of the given duration starting at
	 * offset is played. Each call attaches a new listener that chains the next animation and
	 * advances actions.
	 */
	private void setAnimation(GameAnimation animation, float duration, float offset, int loopCount){
		if(loading || !isCat || (animation == GameAnimation.Blink && canNotBlink())) return;
		if(animation == GameAnimation.Talk){
			if(canNotTalk()) return;
			// Keeps the talk segment inside the first second. With duration 0.1 and a sound level
			// of 0.95, offset becomes 0.9 and the segment runs from 0.9 to 1.0.
			if((offset + duration) >= 1.0f){
				offset = 1.0f - duration;
			}
		}
		//turn towards the goal of walking and running
		if(animation == GameAnimation.Walk || animation == GameAnimation.Run){
			if(currentGoalPosition != null){
				lookAt(new Vector3(currentGoalPosition));			
				// Reset so render's first movement step measures time from this turn and not from
				// an older walk.
				walkStartTime = System.currentTimeMillis();
			}				
		}
		//set a listener
		
		AnimationController.AnimationListener listener = new AnimationController.AnimationListener() {
			
			@Override
			public void onLoop(AnimationDesc animation) {	
				
				// Idle blinking shows a thought. AnimationDesc.loopCount counts down from
				// maxLoopCount, so 997 is reached after the third completed Blink cycle, and then
				// the idle sequence starts from its top.
				if(!dragDemoShow && currentAction == null && animation.animation.id.contains(GameAnimation.Blink.toString())){//cat is waiting for the user
					
					showThoughtButton();
					
					if(animation.loopCount == maxLoopCount - 3){						
						updateAnimationRest();						
						setAnimation(animationsRest.get(animationsRest.size() - 1));						
					}					
				} else if(currentAction != null && currentAction.equals(ActionName.Eat) && animation.animation.id.contains(GameAnimation.Chew.toString())){					
					// With Chew set to 3 loops, the first loop leaves loopCount 2, and 3 % 3 + 1
					// selects bowl clip Chew1; the next leaves 1, and 3 % 2 + 1 selects Chew2.
					// onEnd then sets Chew3.
					bowlAnimationController.setAnimation("Armature|"+GameAnimation.Chew.toString()+
							Integer.toString(3 % (animation.loopCount + 1) + 1));										
				}else  if(currentAction != null && currentAction.equals(ActionName.Cake) && animation.animation.id.contains(GameAnimation.EatCakeChew.toString())){					
					cakeAnimationController.setAnimation("Armature|"+GameAnimation.PeaceEat.toString()+
							Integer.toString(3 % (animation.loopCount + 1) + 1));										
				}else if(animation.animation.id.contains(GameAnimation.Hide.toString())){
								
					Vector3 catPosition = getTranslation(cat);
					// Each Hide loop moves the cat to a random x within half a sofa radius either
					// side of the sofa's x, keeping its y and z.
					catPosition.x = rn.nextFloat() * sofa.radius + getTranslation(sofa).x - 0.5f*sofa.radius;
					moveObjectToPosition(cat, catPosition);
				}else if(animation.animation.id.contains(GameAnimation.FrFr.toString()) && currentAction == null){
					setAnimation(GameAnimation.Blink, -1);
				}
			
				
			}
			
			@Override
			public void onEnd(AnimationDesc animation) {	
				// Strips the cat prefix and maps the id back to a GameAnimation. valueOf throws
				// for an id with no matching name, so every cat clip id must match an enum value.
				if(animationsRest.contains(GameAnimation.valueOf(animation.animation.id.replace("Armature.002|", "")))){
					// Pops the finished entry, then plays the next one, or Blink once the sequence
					// is empty.
					animationsRest.pop();
					if(animationsRest.size() > 0){
						setAnimation(animationsRest.get(animationsRest.size() - 1));
					}else {
						setAnimation(GameAnimation.Blink, -1);
					}					
				}else	if(animation.animation.id.contains(GameAnimation.ListenStart.toString())){
					setAnimation(GameAnimation.Listen, -1);
				}
				else if(animation.animation.id.contains(GameAnimation.EatStart.toString())){
					setAnimation(GameAnimation.Chew, 3);
				}else if(animation.animation.id.contains(GameAnimation.EatCakeStart.toString())){
					setAnimation(GameAnimation.EatCakeChew, 3);
				} else if(currentAction!= null && currentAction.equals(ActionName.Eat) && animation.animation.id.contains(GameAnimation.Chew.toString())){
					bowlAnimationController.setAnimation("Armature|"+GameAnimation.Chew.toString()+3);
					// Finishing makes renderBowl slide the bowl out and clear the action on
					// arrival, while the cat plays EatEnd.
					currentAction.state = ActionState.Finishing;						
					setAnimation(GameAnimation.EatEnd);	
				}else if(currentAction != null && currentAction.equals(ActionName.Cake) && animation.animation.id.contains(GameAnimation.EatCakeChew.toString())){					
					cakeAnimationController.setAnimation("Armature|"+GameAnimation.PeaceEat.toString()+3);					
					currentAction.state = ActionState.Finishing;
					setAnimation(GameAnimation.EatCakeEnd);
				}else if(animation.animation.id.contains(GameAnimation.EatEnd.toString()) || animation.animation.id.contains(GameAnimation.EatCakeEnd.toString()) || animation.animation.id.contains(GameAnimation.LayDown.toString())){
					setAnimation(GameAnimation.Blink, -1);
				}else if(animation.animation.id.contains(GameAnimation.DanceCat.toString())){
					// Dance ends the action here, because no prop movement follows to clear it.
					currentAction = null;						
					setAnimation(GameAnimation.Blink, -1);
				}else if(animation.animation.id.contains(GameAnimation.Hello.toString())){
					setAnimation(GameAnimation.Blink, -1);
				}else if(animation.animation.id.contains(GameAnimation.Jump.toString())){
					
					setAnimation(GameAnimation.Blink, -1);
				}else if(animation.animation.id.contains(GameAnimation.Fear.toString())){
					// After Fear the cat runs toward the goal popped in animationCucumber, and the
					// Cucumber case in render handles each arrival.
					setAnimation(GameAnimation.Run, -1);
				}else if(animation.animation.id.contains(GameAnimation.SitBlink.toString())){
					
					setAnimation(GameAnimation.SitAhBlink);
				}else if(animation.animation.id.contains(GameAnimation.FrFrStart.toString()) && currentAction != null && currentAction.equals(ActionName.Frfr)){
					setAnimation(GameAnimation.FrFr, -1);				
				}
			}
		};
		// Offset -1, passed through the overloads below, selects the whole-clip call; any other
		// offset plays a timed segment at normal speed.
		if(offset == -1){				
			catAnimationController.setAnimation("Armature.002|"+animation.toString(), loopCount, listener);
		}else {
			catAnimationController.setAnimation("Armature.002|"+animation.toString(), offset, duration, loopCount,
					1.0f, listener);
					
		}
		
	}

	/**
	 * Plays once, from the start, with no segment.
	 */
	private void setAnimation(GameAnimation animation){
		setAnimation(animation, -1, -1, 1);
	}

	private void setAnimation(GameAnimation animation, int loopCount){
		// -1 means maxLoopCount (1000) loops, which in practice runs until another request
		// replaces the clip.
		setAnimation(animation, -1, -1, loopCount == -1 ? maxLoopCount : loopCount);
	}
	
	
	int maxLoopCount = 1000;
	
	/**
	 * Last pick ray. isCatTouches and the picking helpers read this field and not their x, y, so
	 * it must be set before they are called.
	 */
	Ray ray = null;
	/**
	 * When the current drag began; touchUp resets it, so each hold is timed from its first drag
	 * event.
	 */
	Long dragStart = null;
	/**
	 * Set when a long drag sends the cat home; on arrival the cat then blinks instead of lying
	 * down.
	 */
	boolean userdrag = false;
	
	/**
	 * When the cat is away, holding a drag for over one second calls goHome. At home the drag is
	 * treated as petting. The return value is the shared cameraRotate flag.
	 */
	@Override
	public boolean touchDragged (int x, int y, int pointer) {
		if(loading) return cameraRotate;
			
		if(!getTranslation(cat).equals(new Vector3())){
			if(dragStart == null) dragStart = System.currentTimeMillis(); 
			if(System.currentTimeMillis() - dragStart > 1000){				 
				userdrag = true;
				goHome();
			}
		}else {
			animationFrFrStart(x, y);
		}
		return cameraRotate;
	}
	
	ShapeRenderer shape = null;
	ArrayList<Ray> rays = null;

	/**
	 * Petting works only with no action or a Frfr action. Holding on the cat for over one second
	 * starts Frfr, dismisses and saves the drag hint and starts purring; past three seconds,
	 * hearts start again whenever the last burst is complete. Moving off the cat stops purring,
	 * clears the action and blinks.
	 */
	public void animationFrFrStart(int x, int y){
		ray = cam.getPickRay(x, y);
		if((currentAction == null || currentAction.equals(ActionName.Frfr))){
			if(isCatTouches(x, y)){				
				if(dragStart == null) dragStart = System.currentTimeMillis();
				if(System.currentTimeMillis() - dragStart > 1000){					
					if(currentAction == null){
						currentAction = new Action(ActionName.Frfr);
						setAnimation(GameAnimation.FrFrStart);
						actionManager.reportAction(currentAction.name.toString());
					}
					if(dragDemoShow){
						settingsManager.setDragDemoShowed();
						dragDemoShow = false;						
					}					
					if(!mrrmrr.isPlaying()){
						mrrmrr.play();
					}
					
				}
				if(System.currentTimeMillis() - dragStart > 3000 && peHearts.isComplete()){
					peHearts.start();							
				}
			}else {
				if(mrrmrr.isPlaying()){
					mrrmrr.stop();
				}
				currentAction = null;
				setAnimation(GameAnimation.Blink, -1);
			}
		}
	}
	
	/**
	 * Hides only the visible thought button and forgets it, so showThoughtButton can pick a new
	 * one.
	 */
	private void hideThoughtButton(){
		if(currentThoughtButton != null) {
			currentThoughtButton.setVisible(false);
			currentThoughtButton = null;
		}
	}
	
	/**
	 * Does nothing while a thought is visible. Otherwise it picks one at random, places all three
	 * beside the cat and shows the chosen one.
	 */
	private void showThoughtButton(){
		if(currentThoughtButton == null){
			int thoughtButtonIndex = rn.nextInt(thoughtButtons.size());
			
			
			hideThoughtButton();
			placeThoughtButtonsBesideCat();
			currentThoughtButton = thoughtButtons.get(thoughtButtonIndex);
			currentThoughtButton.setVisible(true);
		}
	}
	
	
	@Override
	public boolean touchDown (int x, int y, int pointer, int button) {
		return cameraRotate; // got to wait for the touchUp
	}
	
	
	/**
	 * Order matters. The drag timer and purring are reset first, and a petting action ends before
	 * the drag-hint check, so petting always ends on release. Otherwise any action other than an
	 * Ended cucumber blocks taps.
	 */
	@Override
	public boolean touchUp (int x, int y, int pointer, int button) {
		if(loading) return cameraRotate;
		dragStart = null;
		if(mrrmrr.isPlaying()){
			mrrmrr.stop();
		}
		
		if(currentAction != null && currentAction.equals(ActionName.Frfr)) {
			dragStart = null;
			currentAction = null;
			setAnimation(GameAnimation.Blink, -1);
			return cameraRotate; 
		}
		
		if(dragDemoShow) return cameraRotate;
		
		boolean atCucumber = currentAction != null && currentAction.equals(ActionName.Cucumber) && currentAction.state == ActionState.Ended;
				
		if(currentAction != null &&
				!atCucumber) 
			return cameraRotate;
		
		// Walkable box: x from -3.5 to 3.5 and z from -8.5 to 0, so the cat is never sent in front
		// of its home spot at z 0.
		float minZ = -8.5f;
		float maxZ = 0;
		float minX = -3.5f;
		float maxX = 3.5f;
		
		ray = cam.getPickRay(x, y);
		
		// A tap on the cat at home with no action makes it jump once and does not walk it.
		if(currentAction == null && getTranslation(cat).equals(new Vector3()) && isCatTouches(x, y)){
			setAnimation(GameAnimation.Jump, 1);
			actionManager.reportAction("UserTouchCatJump");			
			return cameraRotate;
		} else {
			GameObject carpet = getObjectById("Carpet");					
			if(carpet != null) {
				// Horizontal plane through the carpet's centre; the hit point is taken as the
				// tapped floor position.
				Plane floorPlane = new Plane(new Vector3(0,1,0), carpet.center);
				Vector3 intersection = new Vector3();
				if(Intersector.intersectRayPlane(ray, floorPlane, intersection)){							
					intersection.y = getTranslation(cat).y;
					// The hit is clamped into the box and keeps the cat's height. For example, (5,
					// 0, -2) becomes (3.5, cat y, -2).
					intersection.x = getFitValue(intersection.x, maxX, minX);
					
					intersection.z = getFitValue(intersection.z, maxZ, minZ);
					if(atCucumber){
						animationRoadHomeFromCucumber(intersection);
					} else {
						Vector3 diff = new Vector3(intersection);
						// Taps within 0.1 units of the cat do not start a walk.
						if(diff.sub(getTranslation(cat)).len() > 0.1f){
							hideThoughtButton();
							
							currentGoalPosition = intersection;
							setAnimation(GameAnimation.Walk, -1);	
						}
					}
				}				
			}
		}
		
		return cameraRotate; // Whether to hand the event to other listeners. 
	}
	
	/**
	 * Set by createButtons to a point near the home button.
	 */
	Vector2 thumbPositionGoal = new Vector2();
	
	/**
	 * While true, most buttons and taps do nothing and the drag hint icon is drawn. It is cleared,
	 * and saved through settingsManager, after the first one-second petting hold.
	 */
	boolean dragDemoShow = true;	
	private Texture dragDemoIcon;
	
	GameButton heartThoughtButton;
	GameButton cakeThoughtButton;
	GameButton cucumberThoughtButton;
	GameButton currentThoughtButton;
	
	List<GameButton> thoughtButtons = new ArrayList < GameButton >();
	
	/**
	 * Uses a box around the cat 0.45 units to each side and 1.15 units tall, projects its two top
	 * corners to the screen, and puts the thoughts on whichever side has more room.
	 */
	private void placeThoughtButtonsBesideCat(){
		if(cat != null && cat.position != null){			
			float bb_cat_w = 0.45f;
			float bb_cat_h = 1.15f;
			
			Vector3 cornerPos = getTranslation(cat);
			cornerPos.y += bb_cat_h;
			
			int screenWidth = Gdx.graphics.getWidth();
			Vector3 screenPosRight = cam.project(new Vector3(cornerPos.x + bb_cat_w, cornerPos.y, cornerPos.z));				
			Vector3 screenPosLeft = cam.project(new Vector3(cornerPos.x - bb_cat_w, cornerPos.y, cornerPos.z));							
			
			// Room on the right is the screen width minus the right corner's x; room on the left
			// is the left corner's x.
			if (screenWidth - screenPosRight.x > screenPosLeft.x){
				updateThoughtButtonsPosition((int)screenPosRight.x, (int)screenPosRight.y, true);
			} else {
				updateThoughtButtonsPosition((int)screenPosLeft.x, (int)screenPosLeft.y, false);	
			}
				
		}
		
	}
	
	/**
	 * Draws the last pick ray in red, 100 units long, with a green cross at its origin. It builds
	 * a new ShapeRenderer on each call.
	 */
	private void renderCollisionDebug(){
		if(ray != null){							
			Vector3 dir = new Vector3(ray.direction).scl(100);
			Vector3 org = new Vector3(ray.origin);
			Vector3 dst = new Vector3(dir).add(org);
			ShapeRenderer shape = new ShapeRenderer();
			
			cam.update();
			shape.setProjectionMatrix(cam.combined);
			shape.begin(ShapeType.Line);
			shape.setColor(1,0,0,1);
			shape.line(org.x, org.y, org.z, dst.x, dst.y, dst.z);
			shape.setColor(0,1,0,1);
			shape.line(org.x - 0.2f, org.y, org.z, org.x + 0.2f, org.y, org.z);
			shape.line(org.x, org.y - 0.2f, org.z, org.x, org.y + 0.2f, org.z);																								
			shape.end();
		}
	}
	
	/**
	 * Creates the shape renderer and ray list on first use, then draws a red line for each stored
	 * ray.
	 */
	private void drawTestRays() {
		if(shape == null) {
			shape = new ShapeRenderer();		
			rays = new ArrayList<Ray>();		
		}
		cam.update();
		shape.setProjectionMatrix(cam.combined);
		shape.begin(ShapeType.Line);
		shape.setColor(Color.RED);
		for(int index = 0; index < rays.size(); index++) {
			Vector3 src = rays.get(index).origin;
			Vector3 dst = rays.get(index).direction;
			shape.line(src.x , src.y, - src.z, src.x + dst.x, src.y +  dst.y, src.z +  dst.z);
		}
		shape.end();		
	}
	
	/**
	 * Draws a yellow cross at the object's centre, then its bounds box centred there. The box is
	 * yellow when the last pick ray hits the bounds shifted by the centre and blue otherwise. The
	 * caller's renderer gets its transform matrix changed.
	 */
	private void renderBBox(ShapeRenderer shape, GameObject inst) {
		Vector3 trans = new Vector3();
		Quaternion rot = new Quaternion();
		Vector3 scale = new Vector3();		
		inst.transform.getTranslation(trans);
		inst.transform.getRotation(rot);
		inst.transform.getScale(scale);
		trans = inst.center;
		Matrix4 transMatrix = new Matrix4();
		transMatrix.idt();
		shape.setTransformMatrix(transMatrix);
				
		shape.begin(ShapeType.Line);
		shape.setColor(1,1,0,1);
		shape.line(trans.x - 0.2f, trans.y, trans.z, 0.2f + trans.x, trans.y, trans.z);
		shape.line(trans.x, trans.y - 0.2f, trans.z, trans.x, 0.2f + trans.y, trans.z);
		shape.end();
		
		Vector3 half = new Vector3(inst.dimensions).scl(0.5f);
		Vector3 min = new Vector3(inst.bounds.min);
		Vector3 max = new Vector3(inst.bounds.max);
		
		shape.begin(ShapeType.Line);
		shape.setColor(1,1,0,1);
		shape.line(trans.x - 0.2f, trans.y, trans.z, 0.2f + trans.x, trans.y, trans.z);
		shape.line(trans.x, trans.y - 0.2f, trans.z, trans.x, 0.2f + trans.y, trans.z);
		shape.end();
		Matrix4 transMatrix1 = new Matrix4(inst.transform);
		shape.setTransformMatrix(transMatrix1);
		shape.begin(ShapeType.Line);
		BoundingBox bbox = new BoundingBox(inst.bounds);		 
		bbox.min.add(inst.center);
		bbox.max.add(inst.center);
		if(Intersector.intersectRayBoundsFast(ray, bbox)){
		
			shape.setColor(1,1,0,1);
		}else {        						        			
			shape.setColor(0,0,1,1);
		}
		transMatrix1.idt();	
		transMatrix1.setTranslation(inst.center);	
		shape.setTransformMatrix(transMatrix1);
		
		
		shape.line(-half.x,-half.y,-half.z,-half.x,half.y,-half.z);
		shape.line(half.x,-half.y,-half.z,half.x,half.y,-half.z);
		shape.line(-half.x,-half.y,half.z,-half.x,half.y,half.z);
		shape.line(half.x,-half.y,half.z,half.x,half.y,half.z);		

		shape.line(-half.x,half.y,-half.z,half.x,half.y,-half.z);
		shape.line(-half.x,half.y,half.z,half.x,half.y,half.z);
		shape.line(-half.x,half.y,-half.z,-half.x,half.y,half.z);
		shape.line(half.x,half.y,-half.z,half.x,half.y,half.z);		

		shape.line(-half.x,-half.y,-half.z,half.x,-half.y,-half.z);
		shape.line(-half.x,-half.y,half.z,half.x,-half.y,half.z);
		shape.line(-half.x,-half.y,-half.z,-half.x,-half.y,half.z);
		shape.line(half.x,-half.y,-half.z,half.x,-half.y,half.z);		
		
		shape.end();
	}	

	/**
	 * Every touch handler returns this value; true tells the input multiplexer the event was
	 * handled.
	 */
	boolean cameraRotate = true;
	
	/**
	 * Sofa waypoints filled in doneLoading. road stores these same vector objects, not copies.
	 */
	Vector3 goToSofaGoal = new Vector3();
	Vector3 topSofaGoal = new Vector3();
	
	/**
	 * Moves the bowl only while it is Starting or Finishing. From (-1.2,0,0.2) to (0,0,1) the
	 * distance is about 1.44, about half a second at 3 units per second. Arrival within 0.05
	 * starts eating, or on the way out clears the action so the bowl is no longer drawn.
	 */
	private void renderBowl(){
		
		if(bowl != null && currentAction != null && currentAction.equals(ActionName.Eat)) {
			if(currentAction.state == ActionState.Starting || currentAction.state == ActionState.Finishing){				
										
				Vector3 position = getTranslation(bowl);
				Vector3 goalPosition;
				if(currentAction.state == ActionState.Starting){					
					goalPosition = new Vector3(bowlGoalPosition);						
					
				}else{					
					goalPosition = new Vector3(bowlStartMovePosition);
				}
				
				// Props move by the frame delta at speedProp (3 units/s), and the step is clamped
				// so they never pass the goal.
				float timeElapsed = Gdx.graphics.getDeltaTime();			
				Vector3 diff = new Vector3(goalPosition);
				float dist = diff.sub(position).len();									
				float stepDistance = speedProp * timeElapsed;
				if(dist < stepDistance)
					stepDistance = dist;
				position.add(diff.nor().scl(stepDistance));

				// The object is not moved on the arrival frame, so it rests within 0.05 of the
				// goal and not exactly on it.
				if(dist < 0.05f){
					if(currentAction.state == ActionState.Starting){
						animationEat();
					}else{							
						currentAction = null;
					}
				}else {
					moveObjectToPosition(bowl, position);
				}
			}				
		}
	}
	
	/**
	 * Same steps as renderBowl: arrival while Starting starts the cake eating, and arrival while
	 * Finishing clears the action.
	 */
	private void renderCake(){
		
		if(cake != null && currentAction != null && currentAction.equals(ActionName.Cake)) {
			if(currentAction.state == ActionState.Starting || currentAction.state == ActionState.Finishing){				
										
				Vector3 position = getTranslation(cake);
				Vector3 goalPosition;
				if(currentAction.state == ActionState.Starting){					
					goalPosition = new Vector3(cakeGoalPosition);						
					
				}else{					
					goalPosition = new Vector3(cakeStartMovePosition);
				}
				
				float timeElapsed = Gdx.graphics.getDeltaTime();			
				Vector3 diff = new Vector3(goalPosition);
				float dist = diff.sub(position).len();									
				float stepDistance = speedProp * timeElapsed;
				if(dist < stepDistance)
					stepDistance = dist;
				position.add(diff.nor().scl(stepDistance));

				if(dist < 0.05f){
					if(currentAction.state == ActionState.Starting){
						animationCake();
					}else{							
						currentAction = null;
					}
				}else {
					moveObjectToPosition(cake, position);
				}
			}				
		}
	}
	
	/**
	 * Unlike the other props, arrival back at the start sets Ended and keeps the action. render
	 * then hides the cucumber, and goHome or touchUp can lead the cat out.
	 */
	private void renderCucumber(){
		
		if(cucumber != null && currentAction != null && currentAction.equals(ActionName.Cucumber)) {
			if(currentAction.state == ActionState.Starting || currentAction.state == ActionState.Finishing){				
										
				Vector3 position = getTranslation(cucumber);
				Vector3 goalPosition;
				if(currentAction.state == ActionState.Starting){					
					goalPosition = new Vector3(cucumberGoalPosition);						
					
				}else{					
					goalPosition = new Vector3(cucumberStartMovePosition);
				}
					
				float timeElapsed = Gdx.graphics.getDeltaTime();			
				Vector3 diff = new Vector3(goalPosition);
				float dist = diff.sub(position).len();									
				float stepDistance = speedProp * timeElapsed;
				if(dist < stepDistance)
					stepDistance = dist;
				position.add(diff.nor().scl(stepDistance));

				if(dist < 0.05f){
					if(currentAction.state == ActionState.Starting){
						animationCucumber();
					}else{							
						currentAction.state = ActionState.Ended;				
					}
				}else {
					moveObjectToPosition(cucumber, position);
				}
			}				
		}
	}	
	
	/**
	 * Arrival while Starting opens the box; arrival while Finishing clears the action, which also
	 * stops drawing it.
	 */
	private void renderPresentBox(){
		
		if(presentBox != null && currentAction != null && currentAction.equals(ActionName.Present)) {
			if(currentAction.state == ActionState.Starting || currentAction.state == ActionState.Finishing){				
										
				Vector3 position = getTranslation(presentBox);
				Vector3 goalPosition;
				if(currentAction.state == ActionState.Starting){					
					goalPosition = new Vector3(presentBoxGoalPosition);						
					
				}else{					
					goalPosition = new Vector3(presentBoxStartMovePosition);
				}
				
				float timeElapsed = Gdx.graphics.getDeltaTime();			
				Vector3 diff = new Vector3(goalPosition);
				float dist = diff.sub(position).len();									
				float stepDistance = speedProp * timeElapsed;
				if(dist < stepDistance)
					stepDistance = dist;
				position.add(diff.nor().scl(stepDistance));

				if(dist < 0.05f){
					if(currentAction.state == ActionState.Starting){
						animationPresentBox();
					}else{							
						currentAction = null;
					}
				}else {
					moveObjectToPosition(presentBox, position);
				}
			}				
		}
	}
	
	private float speedProp = 3;
	/**
	 * Wall-clock time of the last cat movement step; render sets it each moving frame.
	 */
	private long walkStartTime;
	
	/**
	 * Replaces the translation and keeps the rotation; building the matrix from position and
	 * rotation also resets any scale to 1.
	 */
	private void moveObjectToPosition(GameObject object, Vector3 position){			
		Quaternion currentRotation = new Quaternion();
		object.transform.getRotation(currentRotation);
		object.transform.set(position, currentRotation);		
	}			
	
	/**
	 * Sphere test at translation plus centre with the object's radius; it writes into the shared
	 * position field.
	 */
	protected boolean isVisible(Camera cam, GameObject instance){
		instance.transform.getTranslation(position);
		position.add(instance.center);
		return cam.frustum.sphereInFrustum(position, instance.radius);
	}
	
	@Override
	public void render () {			
		// assets.update loads a little each call and returns true once everything is in. loading
		// then drops to false, so this branch runs only once.
		if(loading && assets.update()) {
            doneLoading();  
            soundManager.start();
        }
		if(!loading) {
			// Lets the sound manager play only when the cat is idle, talking or listening.
			boolean setCanBePlayed = currentAction == null || currentAction.equals(ActionName.Listen) || currentAction.equals(ActionName.Talk);
			soundManager.setCanBePlayed(setCanBePlayed);
		}				
        camController.update();
        
        if(catAnimationController != null){        	        	            
            catAnimationController.update(Gdx.graphics.getDeltaTime());            
        }
        
        Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());      
        Gdx.gl.glClearColor(0,1f,1f,1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);        
        
       	modelBatch.begin(cam);

       	// The heart is drawn inside the model batch only while the hearts action is running.
       	if(currentAction !=null && currentAction.equals(ActionName.Heart) && currentAction.state == ActionState.InProcess){
       		heartAnimationController.update(Gdx.graphics.getDeltaTime());
        	modelBatch.render(heart, environment);
       	}
        
		if(!loading){
			if(soundManager.isPlaying()){
				// While speech plays, each frame replaces currentAction with a new Talk action and
				// asks for a talk segment starting at the current sound level.
				currentAction = new Action(ActionName.Talk);				
				setAnimation(GameAnimation.Talk, talkAnimationFrameDuration, soundManager.getSoundLevel(), -1);
			}else if(soundManager.isRecording()){
				if(currentAction == null){
					// Listening starts only from idle: the cat faces the camera and ListenStart
					// leads into looping Listen.
					currentAction = new Action(ActionName.Listen);
					lookAt(new Vector3(lookAtZero));
					setAnimation(GameAnimation.ListenStart);
				}
			}else if(currentAction != null && (currentAction.equals(ActionName.Talk) || currentAction.equals(ActionName.Listen))){
					currentAction = null;								
					setAnimation(GameAnimation.Blink, -1);
			}
		}
		if(!loading && cat!= null)
	        modelBatch.render(cat, environment);
		
		if(!loading && tree!= null)
			modelBatch.render(tree, environment);
        modelBatch.render(instances);
        
                        
        // A prop is drawn only after its start method moves the action past Activated, so it does
        // not show at its start spot while the cat is still running home.
        if(bowl != null && currentAction != null && currentAction.equals(ActionName.Eat) && currentAction.state != ActionState.Activated){
        	bowlAnimationController.update(Gdx.graphics.getDeltaTime());
        	modelBatch.render(bowl, environment);
        }
        
        if(cake != null && currentAction != null && currentAction.equals(ActionName.Cake)&& currentAction.state != ActionState.Activated){
        	cakeAnimationController.update(Gdx.graphics.getDeltaTime());
        	modelBatch.render(cake);
        }
        
        if(presentBox != null && currentAction != null && currentAction.equals(ActionName.Present)&& currentAction.state != ActionState.Activated){
        	presentBoxAnimationController.update(Gdx.graphics.getDeltaTime());
        	modelBatch.render(presentBox, environment);
        }
        
        if(cucumber != null && currentAction != null && currentAction.equals(ActionName.Cucumber) && 
        		currentAction.state != ActionState.Activated &&
        		currentAction.state != ActionState.Ended){
        	modelBatch.render(cucumber, environment);
        }
		
		
		modelBatch.render(lights, environment);         
        
        modelBatch.end();
        
        // Prop movement runs after the model batch ends, so its positions take effect on the next
        // frame's draw.
        renderBowl();
        renderPresentBox();
        renderCucumber();
        renderCake();
        // Moves the cat only while a goal is set and the current clip is Walk or Run.
        if(currentGoalPosition != null && (catAnimationController != null && catAnimationController.current != null && 
        	(catAnimationController.current.animation.id.contains(GameAnimation.Walk.toString()) || 
        			catAnimationController.current.animation.id.contains(GameAnimation.Run.toString())))){ 
        	
        	float speed = speedWalk;
        	if(catAnimationController.current.animation.id.contains(GameAnimation.Run.toString())){
        		speed = speedRun;
        	}
        	
        	Vector3 position = getTranslation(cat);        
            Vector3 goalPosition = new Vector3(currentGoalPosition);
            
            long currentTime = System.currentTimeMillis();
            // Elapsed time since the last step. Running at 7 units per second with 20 ms elapsed
            // moves the cat 0.14 units, clamped so it does not overshoot.
            float timeElapsed = (System.currentTimeMillis() - walkStartTime)/1000f;
            
            Vector3 diff = new Vector3(goalPosition);
            float dist = diff.sub(position).len();
            float stepDistance = speed * timeElapsed;
            if(dist < stepDistance)
            	stepDistance = dist;	
            
            position.add(diff.nor().scl(stepDistance));
            
            
            
            // On arrival the cat snaps exactly to the goal. An empty road clears the goal, and the
            // action's case then starts the matching animation at home or takes the next waypoint.
            if(dist < 0.05f){
            	moveObjectToPosition(cat, currentGoalPosition);            	
            	if(currentAction == null) {
            		lookAt(new Vector3(lookAtZero));
            		currentGoalPosition = null;
            	}
            	
            	if(currentAction != null){            		
	            	if(road.size() == 0) {
            			lookAt(new Vector3(lookAtZero));
            			currentGoalPosition = null;
            		}
	            	switch(currentAction.name){
	            		case Present: animationPresentBoxStart(); break;
						case Heart: animationHearts(); break;
	            		case Eat : animationEatStart(); break;
	            		case Home: 
	            			if(road.size() > 0){
	            				currentGoalPosition = road.pop();
	            				lookAt(new Vector3(currentGoalPosition));
	            			} else {
		            			currentAction = null;
		            			if(userdrag){
		            				userdrag = false;
		            				setAnimation(GameAnimation.Blink, -1);
		            			} else 
		            				setAnimation(GameAnimation.LayDown);
	            			}
	            		break;
	            		case Dance: animationDance(); break;
	            		// With waypoints left, the cat runs to the next one. An Activated state
	            		// means it has just reached home, so the cucumber starts. Otherwise it is
	            		// behind the sofa, so it hides and the cucumber slides away.
	            		case Cucumber :             			
	            			if(road.size() > 0){
	            				
	            				currentGoalPosition = road.pop();
	            				lookAt(new Vector3(currentGoalPosition));
	            			} else if(currentAction.state == ActionState.Activated){
	            				animationCucumberStart();
	            			}
	            			else {
	            				currentGoalPosition = null;
	            				
			            		lookAt(new Vector3(lookAtZero));
			            		
	            				setAnimation(GameAnimation.Hide, -1);
            					currentAction.state = ActionState.Finishing;
            					
	            			} 
	            		break;
	            		case Cake: animationCakeStart(); break;
	            		default: break;
	            	}
            	}else {
            		// No action: the cat faces the camera and blinks.
            		setAnimationBlink();
            		
            	}
            } else {
            	moveObjectToPosition(cat, position);
            }
            
            // Each step's elapsed time is measured from the previous frame.
            walkStartTime = currentTime;
        }
        label.setText(stringBuilder);
        
        // Buttons exist only after doneLoading, so the stage is drawn only once loading has
        // finished.
        if(!loading) stage.draw();
        
        // 2D effects are drawn after the 3D scene so they appear on top. While loading, the
        // background and loading frames are drawn last and cover everything.
        spriteBatch.begin();
        if(!peSparks.isComplete()){
        	peSparks.update(Gdx.graphics.getDeltaTime());
        	peSparks.draw(spriteBatch);
        }
        	
        if(!peHearts.isComplete()){
        	peHearts.update(Gdx.graphics.getDeltaTime());
        	peHearts.draw(spriteBatch);
        }
        
        updateDrawFirework(Gdx.graphics.getDeltaTime()); 
        
        if(loading){
        	spriteBatch.draw(loadingBackground, 0,0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        	spriteBatch.draw(loadingAnimation.getCurrentFrame(Gdx.graphics.getDeltaTime()), (Gdx.graphics.getWidth() - loadingAnimation.width) * 0.5f, (Gdx.graphics.getHeight() - loadingAnimation.height) * 0.5f);
        }
        
        if(showSplashAnimation){
			if(!peSplash.isComplete()){
	        	peSplash.update(Gdx.graphics.getDeltaTime());
	        	peSplash.draw(spriteBatch);
			}else {
				showSplashAnimation = false;
			}
        }
        
        // Centred horizontally, with its bottom edge at half the screen height.
        if(!loading && dragDemoShow){
        	spriteBatch.draw(dragDemoIcon, (Gdx.graphics.getWidth() - dragDemoIcon.getWidth()) * 0.5f, Gdx.graphics.getHeight() * 0.5f);
        }
        spriteBatch.end();
	}
	
	/**
	 * On the right side, each button's bottom-left corner sits on the anchor. On the left, the
	 * flipped texture is used and the button moves left by its width so its right edge meets the
	 * anchor.
	 */
	private void updateThoughtButtonsPosition(int posX, int posY, boolean right) {
		
		for(GameButton g : thoughtButtons){
			if(right){
				g.applyActualTexture();
				g.setPosition(posX, posY);
			}else {										
				g.applyFlippedTexture();
				g.setPosition(posX - g.getWidth(), posY);				
			}
		}
	}	
	
	/**
	 * Clamps into [minValue, maxValue]; for example, -9 with a range of -8.5 to 0 becomes -8.5.
	 */
	private float getFitValue(float actualValue, float maxValue, float minValue) {
		if(actualValue > maxValue) return maxValue;
		if(actualValue < minValue) return minValue;
		return actualValue;
	}
	
	/**
	 * Intersects the pick ray with the plane y = 0: t = -origin.y / direction.y. With origin y 5
	 * and direction y -0.5, t is 10. It expects an instance whose id contains "sofa".
	 */
	public void moveSofa(int x, int y){
		Ray ray = cam.getPickRay(x, y);
		final float distance = -ray.origin.y / ray.direction.y;

		tmpVector.set(ray.direction).scl(distance).add(ray.origin);
		getObjectById("sofa").transform.setToTranslation(tmpVector);
	}
	
	/**
	 * Picks the instance whose bounds the stored ray hits closest to its origin. With an ignore
	 * list, objects whose id is null or listed are skipped. With no varargs the list is empty but
	 * not null, so null ids are still skipped.
	 */
	private GameObject getNearestPickedObject(int x, int y, String... objectsToIgnore) {
		float nearestDistance = Float.MAX_VALUE;
		GameObject nearestObject = null;
		for(GameObject inst: instances) {
			Vector3 intersection = new Vector3();
			if(Intersector.intersectRayBounds(ray, inst.getCollisionBBox(), intersection)) {
				if(objectsToIgnore != null && (inst.id == null || Arrays.asList(objectsToIgnore).contains(inst.id))) {
					continue;
				}
				float dist = ray.origin.dst(intersection);
				if(dist < nearestDistance) {
					nearestDistance = dist;
					nearestObject = inst;
				}
			}
		}
		return nearestObject;
	}
	
	/**
	 * Fast hit test with no distance sorting; it returns every hit that is not ignored, in
	 * instances order.
	 */
	private ArrayList<GameObject> getAllPickedObjects(int x, int y, String... objectsToIgnore) {
		ArrayList<GameObject> result = new ArrayList<GameObject>();
		for(GameObject inst: instances) {			
			if(Intersector.intersectRayBoundsFast(ray, inst.getCollisionBBox())) {
				if(objectsToIgnore != null && (Arrays.asList(objectsToIgnore).contains(inst.id))) {
					continue;
				}				
				result.add(inst);				
			}
		}
		return result;
	}
	
	/**
	 * Shifts the cat bounds by its centre, then scales the x and z coordinates to 10% and 40%.
	 * This pulls the box toward x 0 and z 0, so min.x -0.5 and max.x 0.5 become -0.05 and 0.05,
	 * and the stored ray is tested against this narrower box.
	 */
	private boolean isCatTouches(int x, int y) {		
						
		BoundingBox bbox = new BoundingBox(cat.bounds);
			bbox.min.add(cat.center);
			bbox.max.add(cat.center);
			bbox.max.x = bbox.max.x * 0.1f;
			bbox.min.x = bbox.min.x * 0.1f;
			bbox.max.z = bbox.max.z * 0.4f;
			bbox.min.z = bbox.min.z * 0.4f;
			
		BoundingBox bbox1 = new BoundingBox(bbox.min, bbox.max);
			
		if(Intersector.intersectRayBoundsFast(ray, bbox1)){						
			return true;
		}
		return false;
	}
	Vector3 tmpVector = new Vector3();
	
	
	
	/**
	 * Returns the first instance whose id contains the given text, ignoring case; it returns null
	 * if none does. The tree is not in instances, so it cannot be found here.
	 */
	public GameObject getObjectById(String id){
		for(int i = 0; i < instances.size; i++) {
    		GameObject instance = instances.get(i);
    		if(instance.id != null && instance.id.toLowerCase().contains(id.toLowerCase())) {
    			return instance;
    		}
    	}
		return null;
	}
	
	/**
	 * Returns the index of the nearest instance, by squared distance from the ray origin to its
	 * centre, whose sphere the ray hits, or -1 if there is none. Carpet, cat, room and balls ids
	 * are skipped. Once a hit is found, farther candidates are skipped without testing.
	 */
	public int getObject(int x, int y){
		Ray ray = cam.getPickRay(x, y);
		
        int result = -1;
        float distance = -1;
        for(int i = 0; i < instances.size; i++) {
        	GameObject instance = instances.get(i);
        	if(instance.id != null && (instance.id.toLowerCase().contains("carpet") || instance.id.toLowerCase().contains("cat") 
        			|| instance.id.toLowerCase().contains("room")
        			|| instance.id.toLowerCase().contains("balls")))
        	{
        		continue;        		
        	}
        	instance.transform.getTranslation(position);
        	position.add(instance.center);
        	float dist2 = ray.origin.dst2(position);
        	dist2str = Float.toString(dist2);
        	radius = Float.toString(instance.radius);

	        if ( (distance >= 0f) && (dist2 > distance) ) continue;	        
	        	if (Intersector.intersectRaySphere(ray, position, instance.radius, null)){
	        		
	            result = i;
	            distance = dist2;
        	}
        }
        return result;
		
	}
	/**
	 * Set from the last instance examined by getObject.
	 */
	String dist2str ="";
	String radius ="";
	/**
	 * Releases the GL and native resources this class created. Models go with the AssetManager;
	 * instances only clears the list.
	 */
	@Override
	public void dispose() {
		modelBatch.dispose();
		instances.clear();
		assets.dispose();
		// Sounds and music go with the backend's audio, which is disposed just before this.
		spriteBatch.dispose();
		stage.dispose();
		font.dispose();
		loadingBackground.dispose();
		if(dragDemoIcon != null)
			dragDemoIcon.dispose();
		loadingAnimation.dispose();
		peSparks.dispose();
		peHearts.dispose();
		peSplash.dispose();
	}

	@Override
	public void resume() {
		// Restarts the sound manager only after loading, as render does when loading completes.
		if(!loading) {
			soundManager.start();
		}
	}	
	@Override
	public void resize(int width, int height) {
		// Only the 2D stage viewport is updated, with its camera centred; the 3D camera keeps its
		// size from create.
		stage.getViewport().update(width, height, true);
	}

	@Override
	public void pause() {
		soundManager.stop();
	}
	
	/**
	 * Blinks and turns the cat back to face the camera.
	 */
	public void setAnimationBlink(){
		setAnimation(GameAnimation.Blink, -1);
	    lookAt(new Vector3(lookAtZero));
	}
}
