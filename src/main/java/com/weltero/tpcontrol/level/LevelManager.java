package com.weltero.tpcontrol.level;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.event.Key;
import com.weltero.tpcontrol.view.AbstractComponent;
import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.ButtonType;
import com.weltero.tpcontrol.xml.page.LevelControlType;

import java.util.HashMap;
import java.util.Map;

/**
 * Это класс отвечает за анимирование (изменение) уровеней
 */
public class LevelManager {

	/**
	 * Поле экземпляра класса (singleton)
	 */
	private static volatile LevelManager instance = null;

	/**
	 * Все уровни Key(порт_код) -> Level
	 */
	private Map<Key, Integer> levels;

	/**
	 * HashMap с LevelAnimation
	 */
	private Map<Key, LevelAnimation> animators;

	/**
	 * Конструктор
	 */
	protected LevelManager() {
		// Both maps are keyed by Key.createLevelKey(port, code), so components that share a port
		// and code share one level and one animation slot.
		levels = new HashMap<Key, Integer>();
		animators = new HashMap<Key, LevelAnimation>();
	}

	/**
	 * Метод синглтона
	 * 
	 * @return экземпляр класса
	 */
	public static LevelManager getInstance() {
		// The lock is taken only while no instance exists; later calls return the existing field
		// without locking.
		if (instance == null) {
			synchronized (LevelManager.class) {
				if (instance == null) {
					instance = new LevelManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Метод вызова при установке уровня
	 * 
	 * @param port
	 *            порт
	 * @param code
	 *            код
	 * @param level
	 *            уровень
	 */
	public void setLevel(short port, short code, int level) {
		levels.put(Key.createLevelKey(port, code), level);
	}

	/**
	 * Метод вызова при получении уровеня
	 * 
	 * @param port
	 *            порт
	 * @param code
	 *            код
	 * @return Уровень или 0, если уровень не задан
	 */
	public int getLevel(short port, short code) {
		Integer levelValue = levels.get(Key.createLevelKey(port, code));
		// A key that was never set reads as 0, so "never set" and "set to 0" look the same to
		// callers.
		return levelValue == null ? 0 : levelValue;
	}

	/**
	 * Метод вызова при попытке начать анимацию компонента
	 * 
	 * @param component
	 *            Компонент
	 */
	public synchronized void startAnimation(AbstractComponent component,
			int level, boolean continuously) {
		// Only one animation runs per level key. Posting a second Runnable for the same key would
		// step the level twice per tick.
		Key levelKey = component.getLevelKey();
		LevelAnimation oldLevelAnimation = animators.get(levelKey);

		if (oldLevelAnimation != null) {
			if (oldLevelAnimation.component == component) {
				// The same component only retargets its running animation. injectLevel restarts
				// the step count from the component's current value, so it is skipped when the
				// target has not changed.
				if (oldLevelAnimation.targetLevelValue != level) {
					oldLevelAnimation.injectLevel(level);
				}
				oldLevelAnimation.enable = true;
				return;
			} else {
				// A different component on the same key takes over. The old animation is flagged
				// to stop on its next run.
				destroyAnimation(oldLevelAnimation.component);
			}
		}

		LevelAnimation levelAnimation = new LevelAnimation(component, level,
				continuously);
		animators.put(levelKey, levelAnimation);
		// The first step runs one step interval after the start, not immediately.
		AppContext.getInstance().getHandler()
				.postDelayed(levelAnimation, levelAnimation.levelChangeStepTime);

	}

	/**
	 * Метод вызова при попытке остановить анимацию Небольшое запаздывание во
	 * времени анимации если она не выключается из за release и не выключения
	 * через destroyAnimation
	 * 
	 * @param component
	 *            Компонент
	 */
	public synchronized void stopAnimation(AbstractComponent component) {
		Key levelKey = component.getLevelKey();
		LevelAnimation levelAnimation = animators.get(levelKey);
		if (levelAnimation != null) {
			// A plain animation stops at its next run. A relative sequence (keepControlValue)
			// stays in the map and finishes its current pass; run() then destroys it.
			levelAnimation.enable = false;
			if (!levelAnimation.keepControlValue) {
				animators.remove(levelKey);
			}
		}
	}

	/**
	 * Метод вызова при попытке уничтожить анимацию
	 * 
	 * @param component
	 *            Компонент
	 */
	public synchronized void destroyAnimation(
			AbstractComponent component) {
		Key levelKey = component.getLevelKey();
		LevelAnimation levelAnimation = animators.get(levelKey);
		if (levelAnimation != null) {
			// Both flags are cleared so the next run() does nothing and the posted Runnable is not
			// posted again.
			levelAnimation.keepControlValue = false;
			levelAnimation.enable = false;
			animators.remove(levelKey);
		}
	}

	/**
	 * Метод вызова при уничтожении
	 */
	public void destroy() {
		levels.clear();

		for (LevelAnimation animation : animators.values()) {
			animation.enable = false;

		}

		animators.clear();
		// The next getInstance() builds a fresh manager with empty maps.
		instance = null;
	}

	/**
	 * Класс для анимации isAnimating, он 'живет' пока идет анимация. При
	 * остановке анимации, когда стали в нужном положении, класс уничтожется
	 * вместе с ключом в HashMap
	 * 
	 * 
	 */
	protected class LevelAnimation implements Runnable {
		private static final int MIN_DELAY = 50;

		/**
		 * Текущее значение уровня
		 */
		private float currentLevelValue;

		/**
		 * Целевое значение уровня
		 */
		private int targetLevelValue;

		/**
		 * Шаг времени
		 */
		private int levelChangeStepTime;

		/**
		 * Пауза между шагом времени от старта предыдущего
		 */
		private int levelChangeRestTime;

		/**
		 * Шаг значения уровня (мб не целое число)
		 */
		private float levelChangeStepValue;

		/**
		 * Количество шагов
		 */
		private int levelChangeStepNumber;

		/**
		 * Счечик шагов
		 */
		private int levelChangeStepCounter;

		/**
		 * Флаг непрерывной анимации
		 */
		private boolean continuously = false;

		/**
		 * Флаг завершения или прерывания изменения уровня
		 */
		private volatile boolean enable;

		/**
		 * Флаг для стоп команды последовательности
		 */
		private volatile boolean keepControlValue;

		/**
		 * Флаг достижения границ уровня при анимации
		 */
		private boolean boundReached;

		/**
		 * Компонент
		 */
		AbstractComponent component;

		/**
		 * Конструктор класса
		 */
		public LevelAnimation(AbstractComponent component, int newLevelValue,
				boolean continuously) {
			super();
			enable = true;
			this.component = component;
			this.continuously = continuously;
			injectLevel(newLevelValue);
		}

		/**
		 * метод обновляет target Level
		 * 
		 * @param newLevelValue
		 */
		public void injectLevel(int newLevelValue) {
			Button button = component.getButton();
			
			// The start value is re-read from the component, so a retarget continues from the
			// level actually shown.
			currentLevelValue = component.getLevelValue();
			targetLevelValue = newLevelValue;

			keepControlValue = false;
			int levelControlRepeatTime = 0;
			int levelChangeValue;
			// rangeHigh must differ from rangeLow, because this value is a divisor below.
			int levelDiff = button.getRangeHigh() - button.getRangeLow();

			if (ButtonType.GENERAL == button.getType()
					&& LevelControlType.RELATIVE == button
							.getLevelControlType()) {
				// Делаем код последовательности (меняем интенсивность +-)
				levelChangeValue = button.getLevelControlValue();
				// Relative buttons step by the button's control value rather than toward
				// newLevelValue. keepControlValue keeps run() going after stop until the pass
				// ends.
				keepControlValue = true;
				levelControlRepeatTime = button.getLevelControlRepeatTime();

				// срабатывание последовательности по кнопке вверх\вниз (без
				// отпускания)
				if (0 == levelControlRepeatTime) {
					continuously = false;
					targetLevelValue = Math.round(currentLevelValue
							+ levelChangeValue);
				}
			} else {
				levelChangeValue = newLevelValue - component.getLevelValue();
			}

			int absSteep = Math.abs(levelChangeValue);
			// A zero change is treated as 1 so the divisions below never divide by zero.
			absSteep = absSteep == 0 ? 1 : absSteep;

			int levelControlUpDownValue = (levelChangeValue < 0 ? button
					.getRangeTimeDown() : button.getRangeTimeUp()) * 100;
			// Example: rangeTimeUp 20, range 0..255, change +51 gives 2000 * 51 / 255 = 400 ms in
			// total.
			int levelControlTime = (levelControlUpDownValue * absSteep)
					/ (levelDiff);

			// The rest is the part of the repeat time left after one pass, and is never negative.
			levelChangeRestTime = Math.max(0,
					levelControlRepeatTime - levelControlTime);
			int levelChangeStepTime1 = levelControlTime / absSteep;

			if (levelChangeStepTime1 < MIN_DELAY) {
				// Steps are merged so none is shorter than MIN_DELAY. In the example, 400 / 51 = 7
				// < 50, so timesNum = 8, giving 8 steps of 50 ms and 6.375 each.
				int timesNum = levelControlTime / MIN_DELAY;

				if (timesNum <= 1) {
					// значит принебречь шагами
					levelChangeStepTime = levelControlTime;
					levelChangeStepValue = levelChangeValue;
					levelChangeStepNumber = 1;
				} else {
					levelChangeStepTime = levelControlTime / timesNum;
					levelChangeStepValue = (float) levelChangeValue / timesNum;
					levelChangeStepNumber = timesNum;
				}

			} else {
				levelChangeStepTime = levelChangeStepTime1;
				// Integer division gives a step of +1 or -1 here.
				levelChangeStepValue = levelChangeValue / absSteep;
				levelChangeStepNumber = absSteep;
			}

			levelChangeStepCounter = levelChangeStepNumber;
			boundReached = false;
		}

		/**
		 * метод срабатывает каждый шаг анимации
		 */
		@Override
		public void run() {
			// A released sequence still runs while keepControlValue is set, until its pass ends.
			if (enable || keepControlValue) {

				// для последовательности
				if ((levelChangeStepValue == 0 || levelChangeStepValue > 0
						&& currentLevelValue >= targetLevelValue || levelChangeStepValue < 0
						&& currentLevelValue <= targetLevelValue)
						&& !continuously) {
					// если достигли максимума уменьшения или увеличения/ в
					// последовательности это не конец
					destroyAnimation(component);
				} else {
					// уменьшаем на 1 включая пропуск
					levelChangeStepCounter--;
					currentLevelValue += levelChangeStepValue;
					// The float accumulator is rounded for display. Once it passes the target, the
					// value is clamped to the target.
					int levelValue = Math.round(currentLevelValue);

					boolean boundTRaised = (levelChangeStepValue > 0 && levelValue >= targetLevelValue)
							|| (levelChangeStepValue < 0 && levelValue <= targetLevelValue);
					if (boundTRaised) {
						levelValue = targetLevelValue; // выравниваем
					}

					// boundReached suppresses repeated events at the target for the remaining
					// steps of the pass.
					if (!boundReached) {
						component.changeLevelValue(levelValue, true);
						component.dispatchLevelEvent(levelValue);
					}

					if (boundTRaised) {
						boundReached = true;
					}

					// отправляем шаг следующий
					long stepTime = levelChangeStepTime;

					// +пауза
					if (levelChangeStepCounter <= 0) {
						stepTime += levelChangeRestTime;
						levelChangeStepCounter = levelChangeStepNumber;
						boundReached = false;

						// для последовательности
						if (keepControlValue && !enable) {
							// если последовательность отпущена, то заканчиваем на
							// проходе
							destroyAnimation(component);
							return;
						}
					}

					AppContext.getInstance().getHandler()
							.postDelayed(this, stepTime);
				}

			}
		}
	}
}
