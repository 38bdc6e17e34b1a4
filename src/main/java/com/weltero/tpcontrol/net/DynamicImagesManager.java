package com.weltero.tpcontrol.net;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.xml.prj.Resource;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Менеджер динамичеких картинок
 */
public class DynamicImagesManager {

	/**
	 * Класс - Задание на скачивание ресурса
	 * 
	 */
	public class GetResourceTask extends TimerTask {

		/**
		 * счтечик использования
		 */
		private int count;

		/**
		 * Ресурс Имя ресурса
		 */
		private String resourceName;

		/**
		 * Непосредтвенно ресурс
		 */
		private Resource resource;

		/**
		 * устанавливаем имя реусрса
		 * 
		 * @param resourceName
		 *            - Имя ресурса
		 */
		public void setResourceName(String resourceName) {
			this.resourceName = resourceName;
		}

		public String getResourceName() {
			return resourceName;
		}

		/**
		 * Конструктор
		 * 
		 * @param resourceName
		 *            - ресурс
		 */
		public GetResourceTask(String resourceName) {
			this.resourceName = resourceName;

			// The resource is resolved once here. A null name, or a name not found, means run()
			// never downloads.
			if (resourceName != null) {
				resource = ResourceManager.getInstance().getResource(
						resourceName);
			}
			count = 1;
		}

		/**
		 * Старт скачивания ресурса
		 */
		@Override
		public void run() {
			if (resource != null && count > 0) {
				ResourceManager.getInstance().startDownloadResource(resource);
			}
		}

		/**
		 * Увеличиваем счетчик, что ресурс испльзуется, чтобы более одного раза
		 * не добавить таймер
		 */
		public synchronized void incrementCount() {
			count++;
		}

		/**
		 * Декремент счетчика, говорящий что ресруса испозльзуется меньше
		 */
		public synchronized void decrementCount() {
			if (count > 0) {
				count--;
			}
		}

		/**
		 * Промежуточный count для синхронизации (для многопоточности)
		 * 
		 * @return count
		 */
		public synchronized int getCount() {
			return count;
		}
	}

	/**
	 * Singleton
	 */
	private static DynamicImagesManager instance;

	/**
	 * Mаппинг имени ресурса на Задание на скачивание ресурса
	 */
	private final Map<String, GetResourceTask> resMap;

	/**
	 * Таймер
	 */
	private static Timer timer;
	/**
	 * Имя класс ТЕГА
	 */
	private final String TAG = getClass().getSimpleName();

	/**
	 * Конструктор Должен быть один всегда
	 */
	protected DynamicImagesManager() {

		resMap = new HashMap<String, GetResourceTask>();
	}

	/**
	 * Метод синглтона
	 * 
	 * @return Синглтон
	 */
	public static DynamicImagesManager getInstance() {
		if (instance == null) {
			synchronized (DynamicImagesManager.class) {
				if (instance == null) {
					instance = new DynamicImagesManager();
					// The timer is created together with the first instance; restartTimer replaces
					// it.
					timer = new Timer();
				}
			}
		}
		return instance;
	}

	/**
	 * Добавляем новый ресурс(т.е. скачивание).
	 * 
	 * @param resource
	 *            ресурс Создаем новый GetResourceTask(не null) Ставим таймером
	 *            на обновление в фоне котоырй дает повторный вызов скачивания со
	 *            спецефичесмкой паузой в секундах
	 */
	public synchronized void addResource(Resource resource) {

		if (resource != null) {
			GetResourceTask task = resMap.get(resource.getName());

			if (task == null) {
				Integer refresh = resource.getRefresh();
				GetResourceTask newTaskForResource = new GetResourceTask(
						resource.getName());
				resMap.put(resource.getName(), newTaskForResource);

				// With refresh null or 0 the task is only reference-counted and never scheduled.
				// Example: refresh 30 downloads after 30000 ms and then every 30000 ms.
				if (refresh != null && refresh != 0) {
					long intervalInMillis = refresh * 1000;
					timer.schedule(newTaskForResource, intervalInMillis,
							intervalInMillis);
				}
			} else {
				// An existing name only gains a reference, so each resource name has at most one
				// timer task.
				task.incrementCount();
			}
		}
	}

	/**
	 * Удаление ресурса: уменьшаем счетчик использования, при последнем
	 * использовании отменяем задание и удаляем его
	 * 
	 * @param resource
	 *            ресурс
	 */
	public void deleteResource(Resource resource) {
		if (resource != null) {
			GetResourceTask task = resMap.get(resource.getName());
			if (task != null && task.getCount() > 1) {

				task.decrementCount();
			} else if (task != null && task.getCount() == 1) {
				// The last reference cancels the task. A later add creates a new one, because a
				// cancelled TimerTask cannot be scheduled again.
				task.cancel();
				resMap.remove(resource.getName());
			}
		}
	}

	/**
	 * Получаем задание ресурса
	 * 
	 * @param resource
	 *            ресурс
	 * @return Задание на скачивание ресурса
	 */
	public GetResourceTask getTaskResource(Resource resource) {
		GetResourceTask task = null;

		if (resource != null) {
			task = resMap.get(resource.getName());
		}
		return task;
	}

	/**
	 * Немедленное обновление выбранного ресурса
	 * 
	 * @param resource
	 *            ресурс
	 */
	public synchronized void refreshResource(Resource resource) {
		if (resource != null) {
			GetResourceTask task = resMap.get(resource.getName());

			if (task != null) {
				// This runs on the caller's thread, not the timer thread.
				task.run();
			}
		}
	}

	/**
	 * Изменение интервала на обновление выбраного ресурса
	 * 
	 * @param resource
	 *            ресурс
	 */
	public void changeResourceRefresh(Resource resource) {
		GetResourceTask task = resMap.get(resource.getName());
		if (task != null) {
			String resourceName = task.getResourceName();
			task.cancel();
			GetResourceTask newTaskForResource = new GetResourceTask(
					resourceName);
			if (timer != null) {
				long intevalInMillis = resource.getRefresh() * 1000;
				timer.schedule(newTaskForResource, intevalInMillis,
						intevalInMillis);
				resMap.put(resource.getName(), newTaskForResource);
			}
		}
	}

	/**
	 * Уничтожение менеджера
	 */
	public void destroy() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		// The next getInstance() creates a new Timer together with the new instance.
		instance = null;

	}

	/**
	 * Рестарт таймера
	 */
	public void restartTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		// All tasks and their counts are dropped. Resources must be added again to be refreshed.
		resMap.clear();
		timer = new Timer();
	}

}
