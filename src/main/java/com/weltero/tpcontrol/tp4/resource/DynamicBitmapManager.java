/*
 * Keeps a download task running for each dynamic image resource while at least one model shows it,
 * and repaints those models when a new image arrives. Models come in through register/unregister
 * and then through the DynamicsListener callbacks. Each path adds or removes the model in
 * observersRegistry under a resource name: adding ensures a task exists, and an emptied set
 * cancels the task. Tasks report on their own threads through onImageDownloadFinish, which posts
 * the shader preload and repaint to the application handler. stop() cancels every running task.
 */
package com.weltero.tpcontrol.tp4.resource;

import android.content.Context;
import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.manager.FileManager;
import com.weltero.tpcontrol.tp4.manager.Manager;
import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.enums.ButtonType;
import com.weltero.tpcontrol.tp4.model.info.Icon;
import com.weltero.tpcontrol.tp4.model.info.Resource;
import com.weltero.tpcontrol.tp4.model.listeners.DynamicsListener;
import com.weltero.tpcontrol.utils.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class DynamicBitmapManager implements Manager, DynamicsListener, DownloadImageTask.ResultListener {

    /**
     * Maps a resource name to the models now showing it; empty sets stay in the map after their
     * last model is removed.
     */
    private final TreeMap<String, HashSet<BaseModel>> observersRegistry = new TreeMap<>();
    /**
     * Synchronized because task threads reach removeDownloadTask() through
     * onImageDownloadFinish().
     */
    private final Map<String, DownloadImageTask> downloadTaskRegistry = Collections.synchronizedMap(new TreeMap<String, DownloadImageTask>());
    /**
     * Scratch set that stop() uses to take a snapshot of the task keys.
     */
    private final Set<String> keys = Collections.synchronizedSet(new HashSet<String>());
    private final ResourceManager resourceManager;
    private final Tp4Project tp4Project;
    private final FileManager fileManager;

    public DynamicBitmapManager(ResourceManager resourceManager, Tp4Project tp4Project, FileManager fileManager) {
        this.resourceManager = resourceManager;
        this.tp4Project = tp4Project;
        this.fileManager = fileManager;
    }

    /**
     * Only names already known can start or restart a task. A known name with a task restarts only
     * if hasChanged() reports a difference. A known name without a task, such as after a one-shot
     * fetch, restarts only if models still observe it.
     */
    public void addOrUpdateResource(Resource res) {
        boolean containNewResource = tp4Project.resources.containsKey(res.name);
        tp4Project.resources.put(res.name, res);
        if (containNewResource) {
            DownloadImageTask downloadImageTask = downloadTaskRegistry.get(res.name);
            if (downloadImageTask != null) {
                if (downloadImageTask.hasChanged(res)) {
                    removeDownloadTask(res.name);
                    addDownloadTask(res);
                }
            } else {
                HashSet<BaseModel> observersOfResource = observersRegistry.get(res.name);
                if (!(observersOfResource == null || observersOfResource.isEmpty())) {
                    addDownloadTask(res);
                }
            }
        }
    }

    /**
     * Does nothing when a task exists, so repeated addObserver() calls never create duplicates.
     */
    private void addDownloadTask(Resource res) {
        if (!downloadTaskRegistry.containsKey(res.name)) {
            DownloadImageTask task = new DownloadImageTask(fileManager, res, this);
            downloadTaskRegistry.put(res.name, task);
            task.start();
            Logger.v("Adding download task for %s", res.name);
        }
    }

    /**
     * Replaces any running task so that a fresh connection and file are made; it starts a task
     * even if no model observes the resource.
     */
    public void forceRefresh(String resourceName) {
        Resource res = tp4Project.resources.get(resourceName);
        if (res != null && res.name != null) {
            if (downloadTaskRegistry.containsKey(resourceName)) {
                Logger.v("Force refresh: %s", res.name);
                removeDownloadTask(resourceName);
                addDownloadTask(res);
            } else {
                addDownloadTask(res);
            }
        }
    }

    public Resource getResource(String name) {
        return tp4Project.resources.get(name);
    }

    public void putResource(Resource res) {
        tp4Project.resources.put(res.name, res);
    }

    public void register(BaseModel baseModel) {
        baseModel.addDynamicsListener(this);
        // A bargraph registers the resources of every state because it may show any of them; other
        // models register only their current state, and onStateChange() keeps that up to date.
        if (!(baseModel instanceof ButtonModel) || ((ButtonModel) baseModel).getButtonType() != ButtonType.BARGRAPH) {
            addObserverFromState(baseModel.getCurrentState(), baseModel);
        } else {
            for (int i = 0; i < baseModel.getStateCount(); i++) {
                addObserverFromState(baseModel.getState(i), baseModel);
            }
        }
    }

    /**
     * Both the state's bitmap and its icon may be dynamic; each counts only if its name is present
     * in the project resources.
     */
    private void addObserverFromState(StateModel state, BaseModel baseModel) {
        Resource res;
        if (state.isBitmapDynamic()) {
            res = tp4Project.resources.get(state.getBitmapName());
            if (res != null) {
                addObserver(res.name, baseModel);
            }
        }
        Icon ic = tp4Project.icons.get(state.getIconSlot());
        if (ic != null && ic.isDynamic) {
            res = tp4Project.resources.get(ic.name);
            if (res != null) {
                addObserver(res.name, baseModel);
            }
        }
    }

    private void addObserver(String resourceName, BaseModel baseModel) {
        Resource res = tp4Project.resources.get(resourceName);
        if (res != null) {
            HashSet<BaseModel> observersOfResource = observersRegistry.get(resourceName);
            if (observersOfResource == null) {
                observersOfResource = new HashSet<>();
                observersOfResource.add(baseModel);
                observersRegistry.put(resourceName, observersOfResource);
            } else {
                observersOfResource.add(baseModel);
            }
            addDownloadTask(res);
        }
    }

    public void unregister(BaseModel baseModel) {
        baseModel.removeDynamicsListener(this);
        if (!(baseModel instanceof ButtonModel) || ((ButtonModel) baseModel).getButtonType() != ButtonType.BARGRAPH) {
            removeObserverFromState(baseModel.getCurrentState(), baseModel);
        } else {
            for (int i = 0; i < baseModel.getStateCount(); i++) {
                removeObserverFromState(baseModel.getState(i), baseModel);
            }
        }
    }

    /**
     * Removes by name without the isBitmapDynamic and isDynamic checks used when adding.
     */
    private void removeObserverFromState(StateModel state, BaseModel baseModel) {
        String resourceName = state.getBitmapName();
        if (!TextUtils.isEmpty(resourceName)) {
            Resource res = tp4Project.resources.get(resourceName);
            if (res != null) {
                removeObserver(res.name, baseModel);
            }
        }
        Icon ic = tp4Project.icons.get(state.getIconSlot());
        resourceName = ic == null ? null : ic.name;
        if (!TextUtils.isEmpty(resourceName)) {
            Resource res = tp4Project.resources.get(resourceName);
            if (res != null) {
                removeObserver(res.name, baseModel);
            }
        }
    }

    /**
     * A missing set counts as empty, so removing a name with no observers still cancels any task
     * registered under it.
     */
    private void removeObserver(String resourceName, BaseModel buttonModel) {
        HashSet<BaseModel> observersOfResource = observersRegistry.get(resourceName);
        if (observersOfResource != null) {
            observersOfResource.remove(buttonModel);
        }
        if (observersOfResource == null || observersOfResource.isEmpty()) {
            removeDownloadTask(resourceName);
        }
    }

    private void removeDownloadTask(String resourceName) {
        DownloadImageTask task = downloadTaskRegistry.remove(resourceName);
        if (task != null) {
            Logger.v("Removing download task for %s", resourceName);
            task.cancel();
        }
    }

    public void onDynamicShowing(BaseModel model, String resName) {
        if (resName != null) {
            addObserver(resName, model);
        }
    }

    public void onDynamicHiding(BaseModel model, String resName) {
        if (resName != null) {
            removeObserver(resName, model);
        }
    }

    /**
     * The old icon is removed whether or not it was dynamic; the new one is added only if it is
     * dynamic.
     */
    public void onIconChange(BaseModel baseModel, int oldIc, int newIc) {
        Icon ic = tp4Project.icons.get(oldIc);
        if (ic != null) {
            removeObserver(ic.name, baseModel);
        }
        ic = tp4Project.icons.get(newIc);
        if (ic != null && ic.isDynamic) {
            addObserver(ic.name, baseModel);
        }
    }

    public void onStateChange(BaseModel baseModel, int oldState, int newState) {
        // Bargraphs already observe all their states from register(), so a state change needs no
        // update.
        if (baseModel instanceof ButtonModel && ((ButtonModel) baseModel).getButtonType() == ButtonType.BARGRAPH) {
            return;
        }
        removeObserverFromState(baseModel.getState(oldState), baseModel);
        addObserverFromState(baseModel.getState(newState), baseModel);
    }

    /**
     * Runs on the task thread. A one-shot task is removed and cancelled here, so its loop exits
     * after this call returns. Preload and repaint run on the main handler; observers are looked
     * up at that time, and models are repainted only if the preload succeeds.
     */
    public void onImageDownloadFinish(final String resName, final String filePath, boolean isFinished) {
        if (isFinished) {
            removeDownloadTask(resName);
        }
        Application.getHandler().post(new Runnable() {
            public void run() {
                if (resourceManager.preloadDynamicShader(resName, filePath)) {
                    HashSet<BaseModel> buttonModels = observersRegistry.get(resName);
                    if (buttonModels != null) {
                        for (BaseModel buttonModel : buttonModels) {
                            buttonModel.fireViewChanged();
                        }
                    }
                }
            }
        });
    }

    public void start(Context context) {
    }

    /**
     * Copies the keys while holding the map's lock, since iterating a synchronized map's key set
     * needs that lock. Each task is removed outside the lock because removal changes the map.
     */
    public void stop() {
        if (!downloadTaskRegistry.isEmpty()) {
            keys.clear();
            synchronized (downloadTaskRegistry) {
                keys.addAll(downloadTaskRegistry.keySet());
            }
            for (String noLongerUsedKey : keys) {
                removeDownloadTask(noLongerUsedKey);
            }
            keys.clear();
        }
    }
}
