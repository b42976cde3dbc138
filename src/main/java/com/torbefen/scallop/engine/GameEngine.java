/*
 * Central engine object that the platform shell drives: initGame builds the add-in array through a
 * factory, caches the slots it needs, registers script functions and the engine itself with the
 * script host, and creates the twelve game states. On each frame, gamePaint runs the current
 * state's update, repeating it while updates keep switching states, then paints; onDrawFrame
 * paints the UI, advances timers and sleeps to hold the frame rate. Touch calls convert device
 * pixels to virtual-screen coordinates before passing them to the UI add-in. Scene loads reset
 * shared caches, then either run on a background thread or post a success or failure task through
 * the Application. setApplication and initGame must run before frame, touch or load calls, because
 * those methods use the fields they fill.
 */
package com.torbefen.scallop.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torbefen.gui.widget.Control;
import com.torbefen.gui.widget.Delayer;
import com.torbefen.gui.widget.DialogListener;
import com.torbefen.gui.widget.GameCanvas;
import com.torbefen.gui.widget.InputListener;
import com.torbefen.gui.widget.InputState;
import com.torbefen.gui.widget.MouseHandler;
import com.torbefen.gui.widget.StateListener;
import com.torbefen.platform.charge.ChargeCallback;
import com.torbefen.platform.common.DisplayInfo;
import com.torbefen.platform.common.ResultCallback;
import com.torbefen.scallop.addin.Addin;
import com.torbefen.scallop.hhh.action.ScriptAddin;
import com.torbefen.scallop.core.action.condition.ConditionChecker;
import com.torbefen.scallop.addin.anim.AnimationAddin;
import com.torbefen.scallop.addin.display.RenderAddin;
import com.torbefen.scallop.hhh.gamedata.GameData;
import com.torbefen.scallop.addin.gamedata.SpriteVariate;
import com.torbefen.scallop.addin.gamedata.Variate;
import com.torbefen.scallop.addin.guide.GuideAddin;
import com.torbefen.scallop.addin.js.JsBridge;
import com.torbefen.scallop.addin.js.ScriptHost;
import com.torbefen.scallop.addin.js.callback.JsChargeCallback;
import com.torbefen.scallop.addin.js.callback.JsGameLoadCallback;
import com.torbefen.scallop.addin.js.callback.ResourceUpdater;
import com.torbefen.scallop.addin.js.callback.ui.DigitalTextUpdater;
import com.torbefen.scallop.addin.js.callback.ui.ProgressBarUpdater;
import com.torbefen.scallop.addin.js.callback.ui.TextUpdater;
import com.torbefen.scallop.addin.js.callback.ui.UIUpdateDispatcher;
import com.torbefen.scallop.addin.net.NetAddin;
import com.torbefen.scallop.addin.render.SceneAddin;
import com.torbefen.scallop.addin.render.SceneNode;
import com.torbefen.scallop.battle.actor.BattleActor;
import com.torbefen.scallop.addin.save.TimerAddin;
import com.torbefen.scallop.addin.sprite.GuideCursor;
import com.torbefen.scallop.addin.text.TextAddin;
import com.torbefen.scallop.addin.ui.FormActionListener;
import com.torbefen.scallop.addin.ui.FormEventListener;
import com.torbefen.scallop.addin.ui.FormInputListener;
import com.torbefen.scallop.addin.ui.GameForm;
import com.torbefen.scallop.addin.ui.ProgressBar;
import com.torbefen.scallop.addin.ui.UIAddin;
import com.torbefen.scallop.addin.ui.effect.TipsPanel;
import com.torbefen.scallop.callback.GameLoadCallback;
import com.torbefen.scallop.core.AssetRegistry;
import com.torbefen.scallop.core.MoveHelper;
import com.torbefen.scallop.debug.DebugConfig;
import com.torbefen.scallop.impl.ActionFunctions;
import com.torbefen.scallop.impl.AddinFactory;
import com.torbefen.scallop.impl.AnimaterParser;
import com.torbefen.scallop.impl.SceneLoader;
import com.torbefen.scallop.oyster.Move;
import com.torbefen.scallop.record.RecordFile;
import com.torbefen.scallop.state.CutsceneState;
import com.torbefen.scallop.state.GameState;
import com.torbefen.scallop.state.InteractiveDialogState;
import com.torbefen.scallop.state.LoadingState;
import com.torbefen.scallop.state.MapState;
import com.torbefen.scallop.state.MenuState;
import com.torbefen.scallop.state.MessageState;
import com.torbefen.scallop.state.NoInteractiveDialogState;
import com.torbefen.scallop.state.OverlayState;
import com.torbefen.scallop.state.SceneState;
import com.torbefen.scallop.state.ShoppingState;
import com.torbefen.scallop.state.TransitionState;
import com.torbefen.scallop.state.WaitState;
import com.torbefen.squid.platform.AssetLoader;
import com.torbefen.squid.platform.Graphics;
import com.torbefen.squid.platform.InputDialogCallback;
import com.torbefen.squid.platform.Paint;
import com.torbefen.squid.platform.RecordStore;
import com.torbefen.squid.platform.SensorCallback;
import com.torbefen.squid.tap.Application;
import com.torbefen.squid.tap.EngineInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 游戏引擎系统类
 */
public class GameEngine implements EngineInterface
{
	/**
	 * Filled by initGame in the order of its class list, so an index is a state id: 0 is
	 * SceneState, 1 OverlayState, 9 NoInteractiveDialogState, 10 InteractiveDialogState and 11
	 * ShoppingState, and the casts in the dialog setters depend on that order.
	 */
	private GameState[] states;// 全局状态数组
	/**
	 * Starts at 0, so the first switchState calls exit on SceneState; gamePaint reads it every
	 * frame to pick the state to update and paint.
	 */
	int stateIndex;// 全局状态游标
	/**
	 * Only switchState writes these two fields.
	 */
	private int previousStateIndex, targetStateIndex;// 上一个状态游标,目标状态游标
	/**
	 * Holds the state that was current before switchToOverlayState moved to state 1.
	 */
	public int savedStateIndex;
	private GameData gameDataAddin;// 游戏数据插件
	private ScriptAddin scriptAddin;// 脚本插件
	private int deviceWidth, deviceHeight;// 设备屏幕宽度,设备屏幕高度
	/**
	 * Task objects keep a reference to this engine; loadSuccessTask and loadFailTask are posted
	 * through the application at the end of startSceneTransition.
	 */
	Runnable runTask = new EngineRunTask(this);
	Runnable postTask = new EnginePostTask(this);
	private Runnable loadSuccessTask = new LoadSuccessTask(this);
	Runnable loadFailTask = new LoadFailTask(this);
	/**
	 * Each handler is created once and the same instance is attached to every form or control that
	 * receives it.
	 */
	private MouseHandler mouseHandler = new EngineMouseHandler(this);
	private InputListener inputListener = new FormInputHandler(this);// 形体事件侦听器
	private StateListener stateListener = new FormStateHandler(this);// 形体状态侦听器
	private DialogListener dialogListener = new FormDialogHandler(this);// 窗体事件侦听器
	private int virtualWidth, virtualHeight;// 虚拟屏幕宽度,虚拟屏幕高度
	/**
	 * Virtual size divided by device size, so multiplying a device coordinate gives a virtual one;
	 * with a virtual width of 480 and a device width of 960, scaleX is 0.5 and a touch at x=300
	 * becomes 150.
	 */
	private float scaleX, scaleY;// 虚拟屏幕与设备屏幕缩放比率
	/**
	 * Kept in raw device pixels, not scaled, so sendPointerMove can take the difference first and
	 * scale it afterwards.
	 */
	private int lastX, lastY;// 上次触屏点坐标
	private TextAddin textAddin;// 多语言文本插件
	SceneAddin sceneAddin;// 场景插件
	private TimerAddin timerAddin;// 定时器插件
	private NetAddin netAddin;// 网络插件
	private GuideAddin guideAddin;// 引导插件
	private UIAddin uiAddin;// UI插件
	private RenderAddin renderAddin;// 渲染插件
	private GameForm gameForm;// 游戏引擎自带窗体
	/**
	 * Slot positions are fixed by AddinFactory; initGame reads slots 0, 2, 4, 5, 6, 7, 10, 11, 13,
	 * 14 and 15 with casts that fail if the factory puts a different type in one of them.
	 */
	private Addin[] addins;// 插件数组
	Application application;// 设备依赖外壳对象
	InputState inputState = new InputState();// 输入状态对象
	/**
	 * Advanced once per onDrawFrame call and written to and read from disk as a single long by
	 * RuntimeRecord.
	 */
	private long runtime;
	private RuntimeRecord runtimeRecord;
	/**
	 * Counts gamePaint calls, including calls made while paused.
	 */
	public int frameCount;
	/**
	 * Null until setJsChargeCallback runs; the doCharge and watchIncentivizedAds overloads that
	 * take no script callback pass this field to the application as it stands.
	 */
	private ChargeCallback chargeHandler;// 充值事件处理
	
	protected JsBridge jsBridge;
	public boolean initialized;// 引擎初始化标志
	GameLoadCallback jsGameLoadHandler;// js脚本游戏载入回调接口
	private short superRecordId;// 超级记录ID
	private ScriptHost scriptHost;// 脚本宿主
	short gameRecordId;// 游戏记录ID
	/**
	 * Whole milliseconds from 1000 / fps in setFps, so 60 fps gives 16 ms, not 16.67.
	 */
	private int frameIntervalMs;// 帧间隔时长
	/**
	 * Starts at 0, so the first frame's wait is negative and onDrawFrame does not sleep.
	 */
	private long lastFrameTime;// 上一帧时间戳(毫秒)
	private String[] strings;
	private boolean paused;// 游戏暂停标志
	/**
	 * The switch load paths set this to 2 before loading starts.
	 */
	private byte gameLoadType;// 游戏载入类型
	private UIUpdateDispatcher updateUIHandlers;// UI控件更新事件处理器
	/**
	 * Notified only when setGameArchiveRecordID changes the id.
	 */
	private List<RecordFile> recordListeners;// 记录侦听器列表
	short angleDegrees;// 当前角度值(精度到度)
	double angleRadians;// 当前弧度值
	
	public GameEngine()
	{
		angleDegrees = -1;// 默认负数,-1表示未知角度值
		angleRadians = -1;// 默认负数,-1表示未知角度值
		superRecordId = 0;// 默认为0号记录文件
		gameRecordId = 0;// 默认为0号记录文件
		initialized = false;
		runtime = 0L;
		frameCount = 0;
		recordListeners = new ArrayList<RecordFile>();// 记录侦听器列表
		// setFps(60) fixes a 16 ms frame interval and gives it to MoveHelper; the asset registry
		// and move helper are set up before any add-in exists, because initGame creates the
		// add-ins later.
		setFps(60);AssetRegistry.init();MoveHelper.install(new Move());
		System.out.println("QuickDevelop2D Engine, " + getVersion());
	}
	
	private void resetEngineState()
	{
		// Called at the start of each load path; it uses sceneAddin, so it needs initGame to have
		// run.
		AssetRegistry.clearCache();
		TipsPanel.getInstance().recycleAll();// 飘字面板回收所有飘字单元
		sceneAddin.getSceneLayer().clear();//清空场景层
	}
	
	// 开始进入场景.
	private SceneNode enterScene(int sceneId, boolean keepSpriteData, GameLoadCallback callback, float factor)
	{
		// Returns null when the scene add-in fails to enter the scene; in that case nothing below
		// runs, and the current state and sprite variables stay unchanged.
		SceneNode sceneNode = sceneAddin.enterScene(sceneId, callback, factor);
		if (sceneNode != null)
		{
			// The camera viewport always uses the virtual screen size, never the device size,
			// because all drawing and touch coordinates are in virtual pixels.
			sceneNode.getCamera().setViewport(virtualWidth, virtualHeight);// 设置场景模拟投影矩阵
			if (renderAddin != null)
			{
				renderAddin.resetScene();
			}
			
			// Sprite variables are reset before any state hears of the new scene and before
			// switchState(0) exits the current state and enters SceneState.
			updateActors(keepSpriteData);
			notifyStates(sceneNode);
			switchState(0);
		}
		return sceneNode;
	}
	
	private void notifyStates(SceneNode sceneNode)
	{
		// Assumes every slot is filled; a state whose creation failed in initGame leaves a null
		// slot, and this loop throws on it.
		for (int i = 0; i < states.length; i++)
		{
			states[i].onSceneEntered(sceneNode);
		}
	}
	
	// 按形体类型重置形体变量,类型1和4仅在不保留形体数据时重置
	private void updateActors(boolean keepSpriteData)
	{
		// Reads the sprite variables from add-in slot 4, the same object that initGame stores in
		// gameDataAddin.
		Variate[] spriteVars = ((GameData) addins[4]).getSpriteVariates();
		int num = spriteVars.length;
		SpriteVariate var;
		for (int i = 0; i < num; i++)
		{
			var = (SpriteVariate) spriteVars[i];
			// Types 2 and 5 are always reset; types 1 and 4 are reset only when keepSpriteData is
			// false; every other type is never reset. For example, with keepSpriteData true a
			// type-4 variable keeps its value and a type-5 variable is reset.
			switch (var.getType())
			{
				case 1:
				case 4:
				{
					if (!keepSpriteData)
					{
						// break only leaves the switch, so control reaches var.reset() below.
						break;
					}
					// continue skips the reset and moves to the next variable.
					continue;
				}
				case 2:
				case 5:
				{
					break;
				}
				default:
				{
					continue;
				}
			}
			
			var.reset();
		}
	}
	
	// 进入场景并设置起始点,成功时返回true
	boolean enterSceneAt(int sceneId, int startPoint, boolean keepSpriteData, GameLoadCallback callback, float factor)
	{
		// Returns true only when the scene node exists; the start point is applied before start()
		// so the node begins from it.
		SceneNode sceneNode = enterScene(sceneId, keepSpriteData, callback, factor);
		if (sceneNode != null)
		{
			sceneNode.setStartPoint(startPoint);
			// The player is read from a static on SceneNode and attached to the new node, so the
			// same player object moves from scene to scene.
			sceneNode.setPlayer(SceneNode.getPlayer());
			sceneNode.start();
			GuideCursor.clear();
			return true;
		}
		return false;
	}
	
	// 记住当前状态并转向1号状态
	void switchToOverlayState()
	{
		// The guard keeps savedStateIndex from being overwritten with 1 when state 1 is already
		// current, so the state to return to is not lost.
		if (stateIndex != 1)
		{
			savedStateIndex = stateIndex;
			switchState(1);
		}
	}
	
	public final ScriptHost getScriptHost()
	{
		return scriptHost;
	}
	
	/**
	 * Saves the engine's frame counter as one long in its own record file with suffix ".v7",
	 * separate from the ".v1" game archives and the ".v2" super records; read overwrites the
	 * runtime field directly. initGame creates it, and saveRuntime and release save it.
	 */
	final class RuntimeRecord extends RecordFile
	{
		@Override
		public final void read(DataInputStream dis) throws Exception
		{
			runtime = dis.readLong();
			System.out.println("read runtime = " + runtime);
		}
		
		@Override
		public final void write(DataOutputStream dos) throws Exception
		{
			dos.writeLong(runtime);
			System.out.println("write runtime = " + runtime);
		}
		
		@Override
		protected final String getFileSuffix()
		{
			return ".v7";
		}
	}
	
	/**
	 * 释放引擎资源
	 */
	@Override
	public void release()
	{
		// The runtime counter is saved first, while runtimeRecord still exists; states are
		// released before add-ins, and each slot is nulled after its release call.
		if (runtimeRecord != null)
		{
			runtimeRecord.save();
			runtimeRecord.release();
			runtimeRecord = null;
		}
		strings = null;
		gameForm = null;
		renderAddin = null;
		inputState = null;
		// The null checks let release run even when initGame never ran, or when it stopped before
		// filling the arrays.
		if (states != null)
		{
			for (int i = 0; i < states.length; i++)
			{
				if (states[i] != null)
				{
					states[i].release();
					states[i] = null;
				}
			}
			states = null;
		}
		if (addins != null)
		{
			for (int i = 0; i < addins.length; i++)
			{
				if (addins[i] != null)
				{
					addins[i].release();
					addins[i] = null;
				}
			}
			addins = null;
		}
		chargeHandler = null;
		if (jsGameLoadHandler != null)
		{
			jsGameLoadHandler.release();
			jsGameLoadHandler = null;
		}
		if (updateUIHandlers != null)
		{
			updateUIHandlers.release();
			updateUIHandlers = null;
		}
		if (jsBridge != null)
		{
			jsBridge.release();
			jsBridge = null;
		}
		if (recordListeners != null)
		{
			recordListeners.clear();
			recordListeners = null;
		}
	}

	public final double getAngleRadians()
	{
		return angleRadians;
	}

	public final void exitApplication()
	{
		application.exit();
	}

	public final JsBridge getJsBridge()
	{
		return jsBridge;
	}

	/**
	 * 设置当前弧度值
	 * 
	 * @param radians
	 *            弧度值,-1表示未知
	 */
	public final void setAngleRadians(double radians)
	{
		angleRadians = radians;
		// Degrees are radians times 180/π, truncated toward zero into a short, so 1.0 rad gives
		// 57; the -1 value that marks an unknown angle is carried over as -1 and not converted,
		// because converting it would give -57.
		angleDegrees = radians == -1 ? -1 : (short) (57.29577951308232 * radians);
	}
	
	/**
	 * 发送原始触屏事件,当需要引擎接管触屏事件的时候使用此方法发送系统事件
	 * 
	 * @param x
	 *            当前触屏点在设备中的横坐标(单位:像素,下同)
	 * @param y
	 *            当前触屏点在设备中的纵坐标
	 * @param prevX
	 *            上一触屏点在设备中的横坐标
	 * @param prevY
	 *            上一触屏点在设备中的纵坐标
	 */
	public final void sendRawTouch(float x, float y, float prevX, float prevY)
	{
		// Nothing is dispatched until the device size is known and initGame has set uiAddin; this
		// also avoids using the infinite scale that a zero device size would produce.
		if (deviceWidth != 0 && deviceHeight != 0 && uiAddin != null)
		{
			// The current and previous points are both scaled to virtual coordinates, and the
			// previous point is passed in the two slots after the position; lastX and lastY are
			// left unchanged, and the event time is sent as 0.
			int vx = (int) (x * scaleX);
			int vy = (int) (y * scaleY);
			float dx = prevX * scaleX;
			float dy = prevY * scaleY;
			uiAddin.dispatchTouch(6, vx, vy, (int) dx, (int) dy, 0);
		}
	}

	/**
	 * 转向到目标状态
	 * 
	 * @param stateId
	 *            状态ID
	 */
	public final void switchState(int stateId)
	{
		// Does nothing while states is null, which is the case before initGame and after release.
		if (states != null)
		{
			previousStateIndex = stateIndex;
			// exit runs on the current state before the target's enter, even when stateId equals
			// the current id; stateIndex changes only after enter returns, so during enter it
			// still holds the old id. An out-of-range id throws after exit has already run, and
			// stateIndex stays at the old value.
			states[previousStateIndex].exit();
			targetStateIndex = stateId;
			states[targetStateIndex].enter();
			stateIndex = targetStateIndex;
		}
	}
	
	/**
	 * 设置屏幕宽高参数
	 * 
	 * @param width
	 *            设备显示宽度(单位:像素)
	 * @param height
	 *            设备显示高度
	 */
	public final void setScreenSize(int width, int height)
	{
		// Only the device size changes; the virtual size set in initGame stays, so the scale
		// factors are recomputed against it.
		deviceWidth = width;
		deviceHeight = height;
		scaleX = (float) virtualWidth / deviceWidth;
		scaleY = (float) virtualHeight / deviceHeight;
	}
	
	/**
	 * 发送触屏按下事件
	 * 
	 * @param x
	 *            当前触屏点在设备中的横坐标(单位:像素,下同)
	 * @param y
	 *            当前触屏点在设备中的纵坐标
	 * @param eventTime
	 *            触屏事件发生时刻,由系统提供
	 */
	public final void sendTouchDown(int x, int y, int eventTime)
	{
		if (deviceWidth != 0 && deviceHeight != 0 && uiAddin != null)
		{
			// The raw device point is stored before scaling so the next move's delta is measured
			// in device pixels.
			lastX = x;
			lastY = y;
			// The compound assignment converts the product back to int by truncation: scale 0.5
			// turns x=301 into 150.
			x *= scaleX;
			y *= scaleY;
			uiAddin.dispatchTouch(0, x, y, 0, 0, eventTime);
		}
	}

	/**
	 * 初始化引擎
	 * 
	 * @param deviceWidth
	 *            设备宽度
	 * @param deviceHeight
	 *            设备高度
	 * @param width
	 *            虚拟屏幕宽度
	 * @param height
	 *            虚拟屏幕高度
	 */
	public final void initGame(int deviceWidth, int deviceHeight, int width, int height)
	{
		// The runtime record exists from here on, so saveRuntime and release can save it.
		runtimeRecord = new RuntimeRecord();
		this.deviceWidth = deviceWidth;
		this.deviceHeight = deviceHeight;
		virtualWidth = width;
		virtualHeight = height;
		// The same scale factors as setScreenSize; they are computed from the fields just set, not
		// from the parameters.
		scaleX = (float) virtualWidth / this.deviceWidth;
		scaleY = (float) virtualHeight / this.deviceHeight;
		AddinFactory addinFactory = new AddinFactory();
		// 初始化插件.
		addins = addinFactory.createAddins();
		addinFactory.initAddins(addins);
		for (int i = 0; i < addins.length; i++)
		{
			if (addins[i] != null)
			{
				addins[i].setEngine(this);
			}
		}
		addinFactory.release();
		
		// The fields below are cached from fixed slots so that per-frame and per-event code does
		// not index the array.
		renderAddin = (RenderAddin) addins[14];
		textAddin = (TextAddin) addins[0];
		sceneAddin = (SceneAddin) addins[6];
		sceneAddin.setSceneLoader(SceneLoader.getInstance());

		// 设置动画解释器
		((AnimationAddin) addins[7]).setParser(new AnimaterParser());

		// 设置脚本插件的接口
		scriptAddin = (ScriptAddin) addins[5];
		// 添加判定类
		scriptAddin.register(new ConditionChecker());
		// 添加动作函数类
		scriptAddin.register(new ActionFunctions());
		// Script actions are registered in three groups, and the last group receives this engine
		// so script actions can call back into it.
		scriptAddin.register(new EngineActions(this));
		// 设置UI插件必要参数
		uiAddin = (UIAddin) addins[2];
		// 设置引导插件
		guideAddin = (GuideAddin) addins[13];
		timerAddin = (TimerAddin) addins[15];
		gameDataAddin = (GameData) addins[4];
		scriptHost = (ScriptHost) addins[10];
		// The bridge wraps the same script host, and the engine's methods use it to create
		// callbacks from script function names.
		jsBridge = new JsBridge(scriptHost);
		try
		{
			// Exposes this engine to scripts under the name "hs_main"; a failure is only printed,
			// and initialisation carries on.
			scriptHost.register("hs_main", this);// 注册引擎接口对象.
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		netAddin = (NetAddin) addins[11];

		try
		{
			// This order fixes the state ids used across the engine; inserting or moving a class
			// changes every id after it.
			Class[] states = { SceneState.class, OverlayState.class, LoadingState.class,
				MenuState.class, MapState.class,
				TransitionState.class, CutsceneState.class,
				MessageState.class, WaitState.class,
				NoInteractiveDialogState.class, InteractiveDialogState.class, ShoppingState.class };
			this.states = new GameState[states.length];
			for (int i = 0; i < this.states.length; i++)
			{
				// newInstance needs each state class to have an accessible no-argument
				// constructor; the first exception ends the loop and leaves the later slots null,
				// and it is only printed.
				this.states[i] = (GameState) states[i].newInstance();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Loads the super record for superRecordId with suffix ".v2" after the states exist.
		sceneAddin.getRecordManager().load(superRecordId, -1, ".v2");
	}

	/**
	 * 进入场景,该方法用于新游戏载入时进入初始场景
	 * 
	 * @param sceneId
	 *            场景ID
	 * @param sx
	 *            载入点处形体的屏幕坐标X
	 * @param sy
	 *            载入点处形体的屏幕坐标Y
	 * @param behaviorId
	 *            载入点处形体的动作ID
	 */
	public final void startSceneTransition(int sceneId, short sx, short sy, byte behaviorId)
	{
		// Clears the pause flag, as the other load paths do, before the shared caches are reset.
		paused = false;
		// 重置引擎状态.
		resetEngineState();
		// The player is fetched before enterScene runs, and this same object is positioned below.
		BattleActor actor = SceneNode.getPlayer();
		// keepSpriteData is false, so sprite variables of types 1, 2, 4 and 5 are all reset; the
		// script load callback can be null if setJsGameLoadEventHandler was never called.
		SceneNode newSceneNode = enterScene(sceneId, false, jsGameLoadHandler, 1.0F);
		if (newSceneNode != null)
		{
			newSceneNode.setPlayer(SceneNode.getPlayer());
			// Position and behavior are applied and the frame is reset and recomputed before
			// start(), so the scene starts with the player's final pose.
			actor.setPosition(sx, sy);
			actor.setBehavior(behaviorId, true);
			actor.resetFrame();
			actor.updateFrame();
			actor.syncPosition();
			newSceneNode.start();
			// 清除引导光标.
			GuideCursor.clear();
			inputState.setState(-1);
			// The result is reported by posting a task through the application rather than running
			// the task on this thread.
			application.post(loadSuccessTask);
		} else
		{
			application.post(loadFailTask);
		}
	}
	
	public final void bindUIHandler(BattleActor sprite, byte tag, int actionId)
	{
		// Does nothing until setJsNotifyUpdateUIEventHandler has created the dispatcher.
		if (updateUIHandlers != null)
		{
			updateUIHandlers.notifyUpdate(sprite, tag, actionId);
		}
	}
	
	public final void addRecordListener(RecordFile l)
	{
		// There is no duplicate check: a listener added twice is notified twice on each id change.
		recordListeners.add(l);
	}

	public final void setApplication(Application app)
	{
		application = app;
	}
	
	/**
	 * 帧绘图接口,绘制UI并按设定帧率控制帧间隔.
	 * 
	 * @param g
	 *            画布
	 */
	public final void onDrawFrame(Graphics g)
	{
		// UI painting, timer updates and the runtime count happen before the sleep, so the wait
		// absorbs whatever part of the frame interval they did not use.
		uiAddin.paint(g);
		timerAddin.update();
		runtime++;
		long now = System.currentTimeMillis();
		// The wait is the frame interval minus the time since the previous frame ended; with 16
		// ms, a previous end at 1000 and now 1006 it sleeps 10 ms, and if 20 ms have passed the
		// value is -4 and it does not sleep.
		long span = frameIntervalMs - (now - lastFrameTime);
		if (span > 0)
		{
			try
			{
				Thread.sleep(span);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		// Taken after the sleep, so the next frame measures only its own work.
		lastFrameTime = System.currentTimeMillis();
		// 系统除错代码
		if (DebugConfig.enabled)
		{
			Paint paint = g.getPaint();
			paint.setTextSize(30);
			paint.setScale(1.0F, 1.0F);
			g.setPaint(paint);
			g.setColor(0xffff0000);
			// virtualWidth >> 1 is half the virtual width, so the text is drawn at the horizontal
			// middle of the top edge.
			g.drawString("fps=" + Application.getFps(), virtualWidth >> 1, 0, 17);
		}
	}

	/**
	 * 游戏引擎渲染接口, 完成画面绘制及输入事件分配.
	 * 
	 * @param context
	 *            游戏上下文
	 * @param canvas
	 *            画布对象
	 */
	public void gamePaint(Object context, GameCanvas canvas)
	{
		Graphics g = canvas.getGraphics();
		// The asset registry is updated every frame, before any state logic, and also while
		// paused.
		AssetRegistry.update();
		int oldIndex = stateIndex;
		// 绘图开始前，先执行行为.
		GameState state = states[stateIndex];
		
		renderAddin.prepare();
		// begin() says whether end() must run after painting; prepare() always runs first.
		boolean clipScreen = renderAddin.begin();
		frameCount++;
		// Pausing skips only the current state's first update; painting still runs, so a paused
		// game keeps drawing its last state.
		if (!paused)
		{
			state.update();
		}
		// 行为中发生状态切换时,继续执行新状态的行为直至状态稳定
		while (oldIndex != stateIndex)
		{
			oldIndex = stateIndex;
			state = states[stateIndex];
			state.update();
		}
		state.paint(g);
		if (clipScreen)
		{
			// The graphics state is saved and restored around end() so whatever end() changes does
			// not carry into the next frame.
			g.save();
			renderAddin.end();
			g.restore();
		}
	}
	
	public final InputState getInputState()
	{
		return inputState;
	}
	
	/**
	 * 获取游戏插件
	 * 
	 * @param index
	 *            插件索引
	 * @return 游戏插件实例
	 */
	public final Addin getAddin(int index)
	{
		// There is no bounds check; an index outside the factory's array throws.
		return addins[index];
	}
	
	/**
	 * 发送指针移动事件
	 * 
	 * @param x
	 *            当前触屏点在设备中的横坐标(单位:像素,下同)
	 * @param y
	 *            当前触屏点在设备中的纵坐标
	 * @param eventTime
	 *            触屏事件发生时刻,由系统提供
	 */
	public final void sendPointerMove(int x, int y, int eventTime)
	{
		if (deviceWidth != 0 && deviceHeight != 0 && uiAddin != null)
		{
			// The delta is taken in device pixels and then scaled; last x 100, new x 140 and scale
			// 0.5 give dx=20. Without an earlier touch down, lastX and lastY are still 0.
			float dx = (x - lastX) * scaleX;
			float dy = (y - lastY) * scaleY;
			lastX = x;
			lastY = y;
			x *= scaleX;
			y *= scaleY;
			uiAddin.dispatchTouch(2, x, y, (int) dx, (int) dy, eventTime);
		}
	}

	public final DisplayInfo getDisplayInfo()
	{
		return application.getDisplayInfo();
	}

	/**
	 * Each overload creates a ProgressBarUpdater, registers it with the dispatcher under the
	 * actor, tag and action, and returns it; the dispatcher must already exist, because these
	 * calls do not check it as bindUIHandler does.
	 */
	public ProgressBarUpdater addUpdateProgressBarHandler(ProgressBar progressBar, BattleActor sprite, byte tag, int actionId, int value, int time)
	{
		ProgressBarUpdater handler = new ProgressBarUpdater(progressBar, value, time);
		updateUIHandlers.addHandler(sprite, tag, actionId, handler);
		return handler;
	}

	public ProgressBarUpdater addUpdateProgressBarHandler(ProgressBar progressBar, BattleActor gv, byte tag, int actionId, BattleActor lv, byte ltag, int milliSeconds)
	{
		ProgressBarUpdater handler = new ProgressBarUpdater(progressBar, lv, ltag, milliSeconds);
		updateUIHandlers.addHandler(gv, tag, actionId, handler);
		return handler;
	}

	public ProgressBarUpdater addUpdateProgressBarHandler(ProgressBar progressBar, BattleActor gv, byte tag, int actionId, BattleActor bs, byte mtag, int mActionId, BattleActor ma, byte atag, int aActionId)
	{
		ProgressBarUpdater handler = new ProgressBarUpdater(progressBar, bs, mtag, mActionId, ma, atag, aActionId);
		updateUIHandlers.addHandler(gv, tag, actionId, handler);
		return handler;
	}

	/**
	 * This overload and the two after it key the handler by a short id instead of an actor object.
	 */
	public ProgressBarUpdater addUpdateProgressBarHandler(ProgressBar progressBar, short sid, byte tag, int actionId, int value, int time)
	{
		ProgressBarUpdater handler = new ProgressBarUpdater(progressBar, value, time);
		updateUIHandlers.addHandler(sid, tag, actionId, handler);
		return handler;
	}

	public ProgressBarUpdater addUpdateProgressBarHandler(ProgressBar progressBar, short sid, byte tag, int actionId, short lsid, byte ltag, int milliSeconds)
	{
		ProgressBarUpdater handler = new ProgressBarUpdater(progressBar, lsid, ltag, milliSeconds);
		updateUIHandlers.addHandler(sid, tag, actionId, handler);
		return handler;
	}

	public ProgressBarUpdater addUpdateProgressBarHandler(ProgressBar progressBar, short sid, byte tag, int actionId, short bsid, byte mtag, int mActionId, short masid, byte atag, int aActionId)
	{
		ProgressBarUpdater handler = new ProgressBarUpdater(progressBar, bsid, mtag, mActionId, masid, atag, aActionId);
		updateUIHandlers.addHandler(sid, tag, actionId, handler);
		return handler;
	}

	public void addUpdateUIDigitalTextHandler(Control textView, BattleActor sprite, byte tag, int actionId, short id)
	{
		// The updater is given the text id, and the dispatcher calls it for the matching actor,
		// tag and action.
		updateUIHandlers.addHandler(sprite, tag, actionId, new DigitalTextUpdater(textView, id));
	}

	public void addUpdateUIDigitalTextHandler(Control textView, short sid, byte tag, int actionId, short id)
	{
		updateUIHandlers.addHandler(sid, tag, actionId, new DigitalTextUpdater(textView, id));
	}

	public void addUpdateUITextHandler(Control textView, BattleActor ss, byte tag, int actionId)
	{
		updateUIHandlers.addHandler(ss, tag, actionId, new TextUpdater(textView));
	}

	public void addUpdateUITextHandler(Control textView, short ssid, byte tag, int actionId)
	{
		updateUIHandlers.addHandler(ssid, tag, actionId, new TextUpdater(textView));
	}

	/**
	 * 获取指定状态
	 * 
	 * @return 通过游戏引擎实例获取的指定状态
	 */
	public final GameState getState(int stateId)
	{
		return states[stateId];
	}
	
	/**
	 * 发送触屏释放事件
	 * 
	 * @param x
	 *            当前触屏点在设备中的横坐标(单位:像素,下同)
	 * @param y
	 *            当前触屏点在设备中的纵坐标
	 * @param eventTime
	 *            触屏事件发生时刻,由系统提供
	 */
	public final void sendPointerUp(int x, int y, int eventTime)
	{
		// lastX and lastY are not updated on release; the next touch down sets them again.
		if (deviceWidth != 0 && deviceHeight != 0 && uiAddin != null)
		{
			x *= scaleX;
			y *= scaleY;
			uiAddin.dispatchTouch(1, x, y, 0, 0, eventTime);
		}
	}

	/**
	 * 判断当前是否处于0号状态
	 * 
	 * @return 如果处于0号状态,返回true,否则返回false
	 */
	public final boolean isIdle()
	{
		// State 0 is SceneState in the list built by initGame.
		return stateIndex == 0;
	}

	public void clearUpdateUIHandler(Control uiControl)
	{
		// Needs the dispatcher set by setJsNotifyUpdateUIEventHandler.
		updateUIHandlers.clearHandlers(uiControl);
	}

	/**
	 * （异步）继续载入游戏
	 */
	public void continueGameLoad()
	{
		// Passes -1 as the asset id to the overload that starts the background load.
		continueGameLoad(-1);
	}

	/**
	 * （异步）继续载入游戏
	 * 
	 * @param assetId
	 *            资源ID
	 */
	public void continueGameLoad(int assetId)
	{
		// 标记继续游戏.
		paused = false;
		// 重置引擎状态.
		resetEngineState();
		// 开始载入.
		new Thread(new ContinueGameLoadTask(this, assetId))
		.start();
	}

	/**
	 * 删除游戏存档
	 * 
	 * @param id
	 *            存档ID
	 * @return true表示删除成功，false表示删除失败
	 */
	public boolean deleteGameArchive(int id)
	{
		try
		{
			// The suffix is a shared static setting on RecordStore, so it is set right before each
			// use because the archive and super-record calls use different suffixes.
			RecordStore.setSuffix(".v1");
			RecordStore.delete(id);
		// Also deletes the file copy, for example "record/3.v1" for id 3; any exception returns
		// false, possibly after the store entry is already gone.
		AssetLoader.deleteFile("record/"+id+".v1");
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 删除超级记录文件
	 * 
	 * @param id
	 *            超级记录ID
	 * @return true表示删除成功,false表示删除失败
	 */
	public boolean deleteSuperSystemVariate(int id)
	{
		try
		{
			// Same steps as deleteGameArchive, but with the ".v2" suffix and the matching file
			// path.
			RecordStore.setSuffix(".v2");
			RecordStore.delete(id);
		AssetLoader.deleteFile("record/"+id+".v2");
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public void doCharge(String cashCode, String goodsCode, String goodsInfo, int rmb, Object thirdpartyComponent)
	{
		// Uses chargeHandler as it stands and always passes persistent=false.
		application.doCharge(cashCode, goodsCode, goodsInfo, chargeHandler, rmb, thirdpartyComponent, false);
	}

	public void doCharge(String cashCode, String goodsCode, String goodsInfo, int rmb, Object thirdpartyComponent, String jsCallback)
	{
		// A new charge callback is built from the script function name for this call only;
		// chargeHandler is left unchanged.
		ChargeCallback handler = jsBridge.createChargeCallback(jsCallback);
		application.doCharge(cashCode, goodsCode, goodsInfo, handler, rmb, thirdpartyComponent, false);
	}

	public void doCharge(String cashCode, String goodsCode, String goodsInfo, int rmb, Object thirdpartyComponent, boolean persistent)
	{
		application.doCharge(cashCode, goodsCode, goodsInfo, chargeHandler, rmb, thirdpartyComponent, persistent);
	}

	public boolean equalUUID(String uuid)
	{
		// Only the text before the first '#' of each id is compared, and it is a prefix test:
		// "abc#1" against a player id "ab#2" compares "abc" with "ab" and returns true.
		uuid = uuid.split("#")[0];
		String devClientUUID = getPlayerUUID().split("#")[0];
		return uuid.startsWith(devClientUUID);
	}

	public void exitGameMessageBox()
	{
		application.showExitDialog();
	}

	/**
	 * 存档是否存在
	 * 
	 * @param slotId
	 *            存档槽ID
	 * @return true表示存档存在,否则不存在
	 */
	public boolean gameArchiveExist(int slotId)
	{
		// The file copy is checked first; the record store, with the ".v1" suffix set, is checked
		// only when no file exists.
		File configFile = AssetLoader.getFile("record/"+slotId+".v1");
		if (configFile.exists())
		{
			return true;
		} else
		{
			RecordStore.setSuffix(".v1");
			return RecordStore.exists(slotId);
		}
	}

	/**
	 * 释放场景及UI控件更新事件处理器
	 */
	public void gameDispose()
	{
		// Needs the dispatcher to exist; scene data is disposed before the UI handlers are
		// cleared.
		sceneAddin.dispose();
		updateUIHandlers.clear();
	}

	/**
	 * 暂停游戏,此方法可以在手机游戏被切换到后台时调用
	 */
	public void gamePause()
	{
		// 标记暂停游戏.
		paused = true;
	}

	/**
	 * 继续游戏,此方法可以在手机游戏恢复时调用
	 */
	public void gameResume()
	{
		// 标记继续游戏.
		paused = false;
	}

	/**
	 * 获取游戏动态画面
	 * 
	 * @param id
	 *            动态画面ID
	 * @return 当前场景的动态画面
	 */
	public BattleActor getActor(int id)
	{
		return sceneAddin.getActor(id);
	}

	/**
	 * 获取当前场景上的所有指定动画数量
	 * 
	 * @param stage
	 *            动画阶段
	 * @return 当前场景上的所有指定动画数量
	 */
	@Deprecated
	public int getActorCount(int stage)
	{
		return sceneAddin.getActorCount(stage);
	}

	/**
	 * 获取应用包名
	 * 
	 * @return 应用包名
	 */
	public String getAppPackageName()
	{
		return application.getPackageName();
	}

	public Application getApplication()
	{
		return application;
	}

	/**
	 * 获取国家信息
	 * 
	 * @return 国家信息
	 */
	public String getCountry()
	{
		return application.getCountry();
	}

	/**
	 * 获取当前场景编号
	 * 
	 * @return 当前场景的编号
	 */
	@Deprecated
	public int getCurSceneId()
	{
		return sceneAddin.getCurSceneId();
	}

	public Object getCustomProperties(Object secondPrimaryKey, Object property)
	{

		// Only the property key is passed to the application.
		return application.getCustomProperties(property);
	}

	public int getDeviceHeight()
	{
		return application.getDeviceHeight();
	}

	public int getDeviceWidth()
	{
		return application.getDeviceWidth();
	}

	/**
	 * 获得当前游戏档案ID
	 * 
	 * @return 当前游戏档案ID
	 */
	public short getGameArchiveRecordID()
	{
		return gameRecordId;
	}

	/**
	 * 获取系统变量插件实例对象
	 * 
	 * @return 系统变量插件实例对象
	 */
	public GameData getGameDataAddin()
	{
		return gameDataAddin;
	}

	/**
	 * 获取游戏载入类型
	 * 
	 * @return 当前游戏载入类型
	 */
	public byte getGameLoadType()
	{
		return gameLoadType;
	}

	/**
	 * 获取引导插件
	 * 
	 * @return 引导插件实例
	 */
	public GuideAddin getGuideAddin()
	{
		return guideAddin;
	}

	public void getJSONArray(String url, String jsCallback)
	{
		jsBridge.createResultCallback(jsCallback);
	}

	public String getLanguage()
	{
		return application.getLanguage();
	}

	/**
	 * 获取网络插件实例
	 * 
	 * @return 网络插件实例
	 */
	public NetAddin getNetAddin()
	{
		return netAddin;
	}

	public String getPlatform()
	{
		// The platform comes from a static on Application, turned into text with toString.
		return Application.getPlatform().toString();
	}

	public String getPlayerName()
	{
		return netAddin.getPlayerName();
	}

	public String getPlayerUUID()
	{
		return netAddin.getPlayerUUID();
	}

	/**
	 * 获取游戏引擎自带窗体实例
	 * 
	 * @return 当前窗体,未设置时为空
	 */
	public final GameForm getGameForm()
	{
		return gameForm;
	}

	/**
	 * 获取当前角度值(精度到度)
	 * 
	 * @return 当前角度值,-1表示未知
	 */
	public final short getAngleDegrees()
	{
		return angleDegrees;
	}

	public long getRuntime()
	{
		return runtime;
	}

	/**
	 * (已废弃)获取场景的替身动画
	 * 
	 * @param id
	 *            场景替身动画ID
	 * @return 场景的替身动画
	 */
	@Deprecated
	public BattleActor getSceneActor(int id)
	{
		return sceneAddin.getSceneActor(id);
	}

	/**
	 * 获取场景插件实例
	 * 
	 * @return 场景插件实例
	 */
	public SceneAddin getSceneAddin()
	{
		return sceneAddin;
	}

	public ScriptAddin getScriptAddin()
	{
		return scriptAddin;
	}

	/**
	 * 获取超级记录ID
	 * 
	 * @return 超级记录ID
	 */
	public short getSuperSystemVariatesRecordID()
	{
		return superRecordId;
	}

	/**
	 * 获取对应引擎字符串常量
	 * 
	 * @param id
	 *            字符串对应ID
	 * @return 对应的字符串
	 */
	public String getText(int id)
	{
		return textAddin.getText(id);
	}

	public Object getThirdpartyData(Object secondPrimaryKey, Object thirdPrimaryKey)
	{
		return application.getThirdpartyData(secondPrimaryKey, thirdPrimaryKey);
	}

	public TimerAddin getTimerAddin()
	{
		return timerAddin;
	}

	/**
	 * 获取UI插件
	 * 
	 * @return UI插件实例
	 */
	public UIAddin getUIAddin()
	{
		return uiAddin;
	}

	public String getVersion()
	{
		// Fixed text that the constructor prints when the engine is created.
		return "v1.0.0.0383 build-2019.12.30";
	}

	public int getVirtualHeight()
	{
		return virtualHeight;
	}

	public int getVirtualWidth()
	{
		return virtualWidth;
	}

	public boolean incentivizedAdIsReady()
	{
		return application.incentivizedAdIsReady();
	}

	public Object invokeThirdpartyInterface(Object tid, Object... data)
	{
		return application.invokeThirdpartyInterface(tid, data);
	}

	/**
	 * 检测网络是否已连接
	 * 
	 * @return true=网络已连接，false=网络没有连接或连接失败
	 */
	public boolean isNetworkAvailable()
	{
		// Uses Android's connectivity service; getActiveNetworkInfo returns null when there is no
		// active network, which yields false.
		ConnectivityManager conn = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conn.getActiveNetworkInfo();
		return netInfo != null && netInfo.isAvailable();
	}

	/**
	 * 按键被按下
	 * 
	 * @param key
	 *            被按下的键值
	 */
	public void keyPressed(int key)
	{
		// Key events go to the static asset registry, not to the UI add-in as touch events do.
		AssetRegistry.keyPressed(key);
	}

	/**
	 * 按键被松开
	 * 
	 * @param key
	 *            被松开的键值
	 */
	public void keyReleased(int key)
	{
		AssetRegistry.keyReleased(key);
	}

	/**
	 * （异步）载入新游戏
	 * 
	 * @param mapId
	 *            地图ID
	 */
	public void newGameLoad(int mapId)
	{
		// The asset id comes from the scene add-in's default.
		newGameLoad(mapId, sceneAddin.getDefaultAssetId());
	}

	/**
	 * （异步）载入新游戏
	 * 
	 * @param mapId
	 *            地图ID
	 * @param assetId
	 *            资源ID
	 */
	public void newGameLoad(int mapId, int assetId)
	{
		// 标记继续游戏.
		paused = false;
		// 重置引擎状态.
		resetEngineState();
		// 开始载入.
		new Thread(new NewGameLoadTask(this, assetId, mapId))
		.start();
	}

	/**
	 * 通知外壳结束应用
	 */
	public void notifyDestroyed()
	{
		application.notifyDestroyed();
	}

	public boolean push()
	{
		// Always returns false.
		return false;
	}

	/**
	 * 强制刷新消息界面
	 */
	public final void refreshUI()
	{
		// Safe to call before initGame; it does nothing until the UI add-in is cached.
		if (uiAddin != null)
		{
			uiAddin.refresh();
		}
	}

	/**
	 * 获取渲染插件实例
	 * 
	 * @return 渲染插件
	 */
	public final RenderAddin getRenderAddin()
	{
		return renderAddin;
	}

	public void removeUpdateUIHandler(BattleActor sprite, byte tag, int actionId)
	{
		updateUIHandlers.removeHandler(sprite, tag, actionId);
	}

	public void removeUpdateUIHandler(short thisId, byte tag, int actionId)
	{
		updateUIHandlers.removeHandler(thisId, tag, actionId);
	}

	public void reportingData(String type, Object... data)
	{
		application.reportingData(type, data);
	}

	public void restart()
	{
		try
		{
			// The host is released, reset and initialised in that order, and the engine is
			// registered again under "hs_main" as in initGame; an exception at any step skips the
			// steps after it and is only printed.
			scriptHost.release();
			scriptHost.reset();
			scriptHost.init();
			scriptHost.register("hs_main", this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 保存游戏存档
	 */
	public void saveGameArchive()
	{
		saveGameArchive(-1);
	}

	/**
	 * 保存游戏存档
	 * 
	 * @param id
	 *            存档ID
	 */
	public void saveGameArchive(int id)
	{
		// Saves under the current gameRecordId with suffix ".v1"; the id argument goes to the
		// record manager unchanged, and the no-argument form passes -1.
		sceneAddin.getRecordManager().save(gameRecordId, id, ".v1");
	}

	public void saveRuntime()
	{
		// Uses the record created in initGame; release sets it to null.
		runtimeRecord.save();
	}

	/**
	 * 保存游戏超级数据（超级数据用于保存游戏全局数据）
	 */
	public void saveSuperSystemVariates()
	{
		sceneAddin.getRecordManager().save(superRecordId, -1, ".v2");
	}

	/**
	 * 设置退出游戏的回调
	 * 
	 * @param jsCallback
	 *            脚本回调函数
	 */
	public void setExitGameCallback(String jsCallback)
	{
		// A null name removes the exit callback; a non-null name is installed only when none is
		// set, so a second, different name has no effect until the callback is cleared with null.
		if (jsCallback == null)
		{
			application.setExitGameCallback((ResultCallback) null);
		} else
		{
			if (application.getExitGameCallback() == null)
			{
				ResultCallback handler = jsBridge.createResultCallback(jsCallback);
				application.setExitGameCallback(handler);
			}
		}
	}

	/**
	 * 设置帧率
	 * 
	 * @param fps
	 *            帧率
	 */
	public void setFps(int fps)
	{
		// Values of 0 or less are ignored; integer division gives 60 → 16 ms and 30 → 33 ms, and
		// above 1000 fps the interval becomes 0, so onDrawFrame never sleeps.
		if (fps > 0)
		{
			frameIntervalMs = 1000 / fps;
			// 单位:毫秒.
			MoveHelper.setFrameInterval(frameIntervalMs);
		}
	}

	/**
	 * 设置当前游戏档案ID
	 * 
	 * @param id
	 *            游戏档案ID
	 */
	public void setGameArchiveRecordID(short id)
	{
		// Listeners are notified only when the id actually changes; setting the same id twice
		// notifies them once.
		if (gameRecordId != id)
		{
			gameRecordId = id;
			for (RecordFile l : recordListeners)
			{
				l.onRecordIdChanged();
			}
		}
	}

	/**
	 * 设置当前窗体
	 * 
	 * @param form
	 *            窗体对象
	 */
	public void setGameForm(GameForm form)
	{
		setGameForm(form, false);
	}

	/**
	 * 设置当前窗体
	 * 
	 * @param form
	 *            窗体对象
	 * @param acceptAtFirst
	 *            传给窗体事件侦听器的标志
	 */
	public void setGameForm(GameForm form, boolean acceptAtFirst)
	{
		// The new form replaces the old one; the engine's shared input, state and dialog listeners
		// are attached to it, and a fresh paint listener is created on each call.
		gameForm = form;
		gameForm.removeBasePaintEvent();
		gameForm.setInputListener(inputListener);
		gameForm.setStateListener(stateListener);
		gameForm.setDialogListener(dialogListener);
		gameForm.setEventListener(new GameFormPaintListener(this), acceptAtFirst);
	}

	/**
	 * 设置游戏载入类型
	 * 
	 * @param type
	 *            设置当前游戏载入类型
	 */
	public void setGameLoadType(byte type)
	{
		this.gameLoadType = type;
	}

	public void setGameMouseEventControl(Control control)
	{
		// The same handler object receives press, move and release events from the control.
		control.addPressHandler(mouseHandler);
		control.addMoveHandler(mouseHandler);
		control.addReleaseHandler(mouseHandler);
	}

	/**
	 * 设置互动对话框
	 * 
	 * @param form
	 *            窗体文件
	 * @param leftButtonListener
	 *            左侧按钮事件监听器接口,可为空
	 * @param middleButtonListener
	 *            中间按钮事件监听器接口,可为空
	 */
	public void setInteractiveDialogForm(GameForm form, FormEventListener leftButtonListener, FormActionListener middleButtonListener)
	{
		((InteractiveDialogState) states[10]).setForm(form, leftButtonListener, middleButtonListener);
	}

	public void setJsChargeCallback(String jsCallback)
	{
		// Replaces any earlier handler; calls without a script callback use this one from now on.
		chargeHandler = new JsChargeCallback(scriptHost, jsCallback);
	}

	public void setJsGameLoadEventHandler(String onsuccess, String onfailure, String onComplete)
	{
		// Replaces the load callback used by startSceneTransition; release frees the current one.
		jsGameLoadHandler = new JsGameLoadCallback(scriptHost, onsuccess, onfailure, onComplete);
	}

	public void setJsNotifyUpdateUIEventHandler(String jsCallback)
	{
		// Creates the dispatcher that every UI-update method below relies on.
		updateUIHandlers = new UIUpdateDispatcher(scriptHost, jsCallback);
	}

	public void setNoInteractiveDialogClickControls(Control... controls)

	{
		((NoInteractiveDialogState) states[9]).setClickControls(controls);
	}

	/**
	 * These overloads differ only in how many listeners they supply; each missing listener is
	 * passed to state 9 as null.
	 */
	public void setNoInteractiveDialogForm(int nodeId, GameForm form, FormInputListener inputListener, FormEventListener startingListener)
	{
		((NoInteractiveDialogState) states[9]).setForm(form, inputListener, startingListener, null, null);
	}

	public void setNoInteractiveDialogForm(int nodeId, GameForm form, FormInputListener inputListener, FormEventListener startingListener, FormEventListener endingListener)
	{
		((NoInteractiveDialogState) states[9]).setForm(form, inputListener, startingListener, endingListener, null);
	}

	public void setNoInteractiveDialogForm(int nodeId, GameForm form, FormInputListener inputListener, FormEventListener startingListener, FormEventListener endingListener, FormActionListener paintListener)
	{
		((NoInteractiveDialogState) states[9]).setForm(form, inputListener, startingListener, endingListener, paintListener);
	}

	public void setPlayerName(String name)
	{
		netAddin.setPlayerName(name);
	}

	public void setSensorEventListener(int sensorType, String jsCallback)
	{
		// The sensor callback is built from the script function name and handed to the application
		// for the given sensor type.
		SensorCallback handler = jsBridge.createSensorCallback(jsCallback);
		application.setSensorEventListener(sensorType, handler);
	}

	public void setShoppingForm(FormActionListener acceptingListener, FormActionListener declineListener, int termIntervalUnitIndex, int termIntervalValue)
	{
		((ShoppingState) states[11]).setForm(acceptingListener, declineListener, termIntervalUnitIndex, termIntervalValue);
	}

	/**
	 * 设置超级存档ID
	 * 
	 * @param id
	 *            超级存档ID
	 */
	public void setSuperSystemVariatesRecordID(short id)
	{
		// Game data is cleared before the load so that values from the previous super record do
		// not survive; the record is reloaded even when the id is unchanged.
		superRecordId = id;
		gameDataAddin.clear();// 清空系统变量.
		sceneAddin.getRecordManager().load(superRecordId, -1, ".v2");
	}

	public void setUpdateUIDigitalText(Control control, BattleActor sprite, byte tag, int actionId, short textId)
	{
		// Needs the dispatcher; the overload below keys by a short id instead of an actor.
		updateUIHandlers.setDigitalText(control, sprite, tag, actionId, textId);
	}

	public void setUpdateUIDigitalText(Control control, short thisId, byte tag, int actionId, short textId)
	{
		updateUIHandlers.setDigitalText(control, thisId, tag, actionId, textId);
	}

	public void share()
	{
		application.share();
	}

	public void share(String jsonText)
	{
		application.share(jsonText);
	}

	/**
	 * 显示消息
	 * 
	 * @param text
	 *            支持多语言的UTF-8字符串
	 */
	public void show(String text)
	{
		application.show(text);
	}

	/**
	 * 显示广告
	 * 
	 * @param adsInfo
	 *            广告信息
	 */
	public void showAds(String adsInfo)
	{
		application.showAds(adsInfo);
	}

	// 显示游戏引擎窗体
	public void showGameEngineForm()
	{
		// Each call creates a new form at the virtual size and replaces gameForm; unlike
		// setGameForm, it attaches only a paint listener.
		gameForm = new GameForm(virtualWidth, virtualHeight);
		gameForm.removeBasePaintEvent();
		gameForm.setPaintListener(new EngineFormPaintListener(this));
		gameForm.showDialog();
	}

	public void showInputDialog(String title, String content, String dialogHandlerCode)
	{
		// The dialog result goes to the script function named by dialogHandlerCode through the
		// bridge.
		InputDialogCallback dialogHandler = jsBridge.createInputDialogCallback(dialogHandlerCode);
		application.showInputDialog(title, content, dialogHandler);
	}

	public void showMessageBox(String title, String content, String jsCallback)
	{
		ResultCallback callback = jsBridge.createResultCallback(jsCallback);
		// The application receives the content before the title, the reverse of this method's
		// parameter order.
		application.showMessageBox(content, title, callback);
	}

	public void showTips(String tips, byte assetId, int sceneId, long left, long top, long right, long bottom, int duration, int dispearThreshold, int spanX, int spanY, int maxCount, Delayer delayer, int interval)
	{
		// The long bounds are narrowed to int by cast, so values outside the int range wrap
		// around.
		TipsPanel.getInstance().show(tips, assetId, sceneId, (int) left, (int) top, (int) right, (int) bottom, duration, dispearThreshold, spanX, spanY, maxCount, delayer, interval);
	}

	/**
	 * 显示飘字提示
	 * 
	 * @param tips
	 *            支持多语言的飘字
	 * @param sceneId
	 *            场景ID
	 * @param left
	 *            飘字作用区域左坐标
	 * @param top
	 *            飘字作用区域顶部坐标
	 * @param right
	 *            飘字作用区域右坐标
	 * @param bottom
	 *            飘字作用区域底部坐标
	 * @param duration
	 *            飘字持续时间
	 */
	public void showTips(String tips, int sceneId, long left, long top, long right, long bottom, int duration)
	{
		// Resolves to the nine-argument overload with a null delayer and interval -1, which uses
		// the shorter TipsPanel call with no spacing or count.
		showTips(tips, sceneId, left, top, right, bottom, duration, null, -1);
	}

	/**
	 * 显示飘字提示
	 * <p>
	 * 与这个方法同名的其他方法需要注意参数数量和类型的差别。
	 * 
	 * @param tips
	 *            支持多语言的飘字
	 * @param sceneId
	 *            场景ID
	 * @param left
	 *            飘字作用区域左坐标
	 * @param top
	 *            飘字作用区域顶部坐标
	 * @param right
	 *            飘字作用区域右坐标
	 * @param bottom
	 *            飘字作用区域底部坐标
	 * @param duration
	 *            飘字持续时间
	 * @param spanX
	 *            水平方向间隔
	 * @param spanY
	 *            垂直方向间隔
	 * @param maxCount
	 *            最大飘字数量
	 */
	public void showTips(String tips, int sceneId, long left, long top, long right, long bottom, int duration, int spanX, int spanY, int maxCount)
	{
		// Resolves to the twelve-argument overload, which fixes the disappear threshold at -1.
		showTips(tips, sceneId, left, top, right, bottom, duration, spanX, spanY, maxCount, null, -1);
	}

	/**
	 * 显示飘字提示
	 * <p>
	 * 与这个方法同名的其他方法需要注意参数数量和类型的差别。
	 * 
	 * @param tips
	 *            支持多语言的飘字
	 * @param sceneId
	 *            场景ID
	 * @param left
	 *            飘字作用区域左坐标
	 * @param top
	 *            飘字作用区域顶部坐标
	 * @param right
	 *            飘字作用区域右坐标
	 * @param bottom
	 *            飘字作用区域底部坐标
	 * @param duration
	 *            飘字持续时间
	 * @param dispearThreshold
	 *            消失阀值
	 * @param spanX
	 *            水平方向间隔
	 * @param spanY
	 *            垂直方向间隔
	 * @param maxCount
	 *            最大飘字数量
	 * @param delayer
	 *            延迟器实例,可为空
	 * @param interval
	 *            显示间隔,负数代表未设置
	 */
	public void showTips(String tips, int sceneId, long left, long top, long right, long bottom, int duration, int dispearThreshold, int spanX, int spanY, int maxCount, Delayer delayer, int interval)
	{
		// The asset id is fixed at 0; only the fourteen-argument overload lets the caller choose
		// it.
		TipsPanel.getInstance().show(
				tips, (byte) 0, sceneId, (int) left, (int) top, (int) right, (int) bottom, duration, dispearThreshold, spanX, spanY, maxCount, delayer, interval);
	}

	/**
	 * 显示飘字提示,消失阀值固定为-1
	 * 
	 * @param tips
	 *            支持多语言的飘字
	 * @param sceneId
	 *            场景ID
	 * @param left
	 *            飘字作用区域左坐标
	 * @param top
	 *            飘字作用区域顶部坐标
	 * @param right
	 *            飘字作用区域右坐标
	 * @param bottom
	 *            飘字作用区域底部坐标
	 * @param duration
	 *            飘字持续时间
	 * @param spanX
	 *            水平方向间隔
	 * @param spanY
	 *            垂直方向间隔
	 * @param maxCount
	 *            最大飘字数量
	 * @param delayer
	 *            延迟器实例,可为空
	 * @param interval
	 *            显示间隔,负数代表未设置
	 */
	public void showTips(String tips, int sceneId, long left, long top, long right, long bottom, int duration, int spanX, int spanY, int maxCount, Delayer delayer, int interval)
	{
		// Same as the overload above, except that the disappear threshold is always -1.
		TipsPanel.getInstance().show(
				tips, (byte) 0, sceneId, (int) left, (int) top, (int) right, (int) bottom, duration, -1, spanX, spanY, maxCount, delayer, interval);
	}

	/**
	 * 显示飘字提示
	 * 
	 * @param tips
	 *            支持多语言的飘字
	 * @param sceneId
	 *            场景ID
	 * @param left
	 *            飘字作用区域左坐标
	 * @param top
	 *            飘字作用区域顶部坐标
	 * @param right
	 *            飘字作用区域右坐标
	 * @param bottom
	 *            飘字作用区域底部坐标
	 * @param duration
	 *            飘字持续时间
	 * @param delayer
	 *            延迟器实例,可为空
	 * @param interval
	 *            显示间隔,负数代表未设置
	 */
	public void showTips(String tips, int sceneId, long left, long top, long right, long bottom, int duration, Delayer delayer, int interval)
	{
		// Calls the shorter TipsPanel.show that takes no threshold, spacing or maximum count.
		TipsPanel.getInstance().show(
				tips, (byte) 0, sceneId, (int) left, (int) top, (int) right, (int) bottom, duration, delayer, interval);
	}

	/**
	 * 设备是否允许声音播放
	 * 
	 * @return 如果允许声音播放,返回true,否则返回false
	 */
	public boolean soundEnableOnEntry()
	{
		return application.soundEnableOnEntry();
	}

	public void statisticalData(String behavior, String desc)
	{
	}

	public void switchGameLoad(int mapId, short sx, short sy, byte b)
	{
		// 标记继续游戏.
		paused = false;
		// 重置引擎状态.
		resetEngineState();
		// The scene is prepared and the load type set to 2 before the thread starts, so the load
		// task sees both.
		sceneAddin.prepareScene(mapId);
		setGameLoadType((byte) 2);
		// 开始载入.
		new Thread(new SwitchGameLoadTask(this, mapId, sx, sy, b)).start();
	}

	public void switchSceneLoad(int sceneId, short sx, short sy, byte b, int formId)
	{
		// 重置引擎状态.
		resetEngineState();
		// Unlike the other load paths, this one does not clear the pause flag.
		sceneAddin.prepareScene(sceneId);
		setGameLoadType((byte) 2);
		// The progress dialog is created from the form id plus ".u", so formId 12 gives "12.u";
		// the scene load is started by its show listener.
		GameForm progressForm = UIAddin.getInstance().createDialog(formId + ".u");
		progressForm.setShowListener(new SwitchSceneLoadListener(this, sceneId, sx, sy, b));
		progressForm.showDialog();
		// gameForm is hidden after the progress dialog is shown, so a form must already be set
		// through setGameForm or showGameEngineForm.
		gameForm.hide();
	}

	/**
	 * 翻译文本
	 * 
	 * @param text
	 *            待翻译的文本
	 * @return 翻译后的字符串
	 */
	public String translateText(String text)
	{
		return textAddin.translateText(text);
	}

	public void updateResource(String enterPoint, String persistentRecord, String downloadUrl)
	{
		// The engine keeps no reference to the updater object.
		new ResourceUpdater(scriptHost, enterPoint,
				persistentRecord, downloadUrl);
	}

	public void uploadData(HashMap<String, String> kvm, String jsonKey, boolean friendly)
	{
		jsBridge.invokeCallback(jsonKey);

	}

	public void uploadRankingData(String rankingKey, String scoreJSON, String jsCallback)
	{
		jsBridge.invokeCallback(jsCallback);
	}

	public void viewRankingData(String rankingKey)
	{
	}

	public boolean watchIncentivizedAds(String srcStr, int price, Object thirdpartyComponent)
	{
		// Uses chargeHandler as it stands; the overloads with a script name build their own
		// callback through the bridge instead.
		return application.watchIncentivizedAds(srcStr, price, thirdpartyComponent, chargeHandler);
	}

	public boolean watchIncentivizedAds(String srcStr, int price, Object thirdpartyComponent, String jsCallback)
	{
		ChargeCallback handler = jsBridge.createChargeCallback(jsCallback);
		return application.watchIncentivizedAds(srcStr, price, thirdpartyComponent, handler);
	}

	public boolean watchIncentivizedAds(String adsInfo, int price, Object thirdpartyContext, String jsCallback, Object... args)
	{
		// The extra arguments are passed to the application unchanged, after the callback.
		ChargeCallback handler = jsBridge.createChargeCallback(jsCallback);
		return application.watchIncentivizedAds(adsInfo, price, thirdpartyContext, handler, args);
	}

	public boolean watchIncentivizedAds(String adsInfo, int price, Object thirdpartyContext, Object... args)
	{
		return application.watchIncentivizedAds(adsInfo, price, thirdpartyContext, chargeHandler, args);
	}
}
