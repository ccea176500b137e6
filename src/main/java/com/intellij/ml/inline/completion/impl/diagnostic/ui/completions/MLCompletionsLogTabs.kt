/*
 * Shows a diagnostic log of ML completion requests: a list of requests on the left and the
 * selected request's tabs on the right. Session messages from the event listener are queued as
 * closures in an unbounded channel. A coroutine drains the queue, runs each closure inside a write
 * action, then refreshes the splitter on the EDT and waits 300 ms before the next batch. Two maps
 * keyed by request id, together with the list model, hold each request's summary item and its
 * tabs. These are changed only by the queued closures.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions

import com.intellij.ml.inline.completion.impl.diagnostic.AddCachedProposals
import com.intellij.ml.inline.completion.impl.diagnostic.ClientSelected
import com.intellij.ml.inline.completion.impl.diagnostic.CompletionInvoked
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEvent
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEventListener
import com.intellij.ml.inline.completion.impl.diagnostic.PipelineStartsWith
import com.intellij.ml.inline.completion.impl.diagnostic.ResultProposals
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessage
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessagePayload
import com.intellij.ml.inline.completion.impl.diagnostic.addMLCompletionEventsListener
import com.intellij.ml.inline.completion.impl.diagnostic.ui.isMLCompletionDiagnosticsEnabled
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.CompletionLogsListItemRenderer
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info.CompletionsWindowTabs
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.util.Disposer
import com.intellij.ui.CollectionListModel
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.BorderLayout
import javax.swing.JComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * The constructor's disposable becomes the parent of every CompletionsWindowTabs. The coroutine
 * cancellation and the event listener are registered on this object instead.
 */
internal class MLCompletionsLogTabs(private val disposable: Disposable) : Disposable {
  private val requestIdToTab = mutableMapOf<Long, CompletionsWindowTabs>()
  private val requestIdToItem = mutableMapOf<Long, MLCompletionLogItem>()

  private val completionsListModel = CollectionListModel<MLCompletionLogItem>()
  private val completionsListView: JBList<MLCompletionLogItem> = JBList(completionsListModel).apply {
    cellRenderer = CompletionLogsListItemRenderer
    // Swaps the right-hand panel to the selected request's tab. The panel is cleared first, so an
    // empty selection or an id without a tab leaves it blank.
    addListSelectionListener {
      completionCurrentPanel.removeAll()
      val selected = selectedValue ?: return@addListSelectionListener

      val tab = requestIdToTab[selected.id] ?: return@addListSelectionListener
      completionCurrentPanel.add(tab.component, BorderLayout.CENTER)
      completionCurrentPanel.revalidate()
      completionCurrentPanel.repaint()
    }
  }

  /**
   * Because the channel is unlimited, trySend never fails for lack of capacity. So getOrThrow in
   * addMessage can only throw once the channel is closed.
   */
  private val updateUIQueue = Channel<() -> Unit>(Channel.UNLIMITED)
  private val completionCurrentPanel = BorderLayoutPanel()
  private val uiScope = DiagnosticsUpdateService.getInstance().childScope("MLCompletionsLogTabs")

  val component: JComponent = object : OnePixelSplitter(false, 0.25f) {
    init {
      firstComponent = JBScrollPane(completionsListView)
      secondComponent = completionCurrentPanel
    }
  }

  init {
    // Cancelling the scope on dispose ends the drain loop below.
    Disposer.register(this) { uiScope.cancel() }
    addMLCompletionEventsListener(object : MLCompletionEventListener {
      override fun onEvent(event: MLCompletionEvent) {
        if (!isMLCompletionDiagnosticsEnabled()) {
          return
        }
        // Events are dropped while the list is not part of a displayable hierarchy, so nothing is
        // recorded for a window that is not shown.
        if (!completionsListView.isDisplayable) {
          return
        }
        when (event) {
          is SessionMessage -> addMessage(event)
          else -> Unit
        }
      }
    }, this)

    uiScope.launch {
      while (isActive) {
        // wait for the next queued UI update, then drain the rest of the queue.
        var cur: (() -> Unit)? = updateUIQueue.receive()
        while (cur != null) {
          writeAction { cur!!.invoke() }
          // tryReceive fails once the queue is empty, and getOrNull turns that failure into null,
          // which ends the batch.
          cur = updateUIQueue.tryReceive().getOrNull()
        }

        // apply the accumulated UI changes.
        withContext(Dispatchers.EDT) {
          refresh()
        }

        // throttle UI refreshes.
        delay(300L)
      }
    }
  }

  /**
   * The work is deferred rather than done here. For example, three messages arriving within one
   * 300 ms pause are applied together and followed by a single refresh.
   */
  private fun addMessage(message: SessionMessage) = updateUIQueue.trySend {
    val id = message.requestId
    updateItemRepresentation(getOrCreateItem(id), message.payload)
    // The !! relies on getOrCreateItem having just put a tab into the map for this id.
    requestIdToTab[id]!!.addMessage(message.payload)
  }.getOrThrow()

  private fun getOrCreateItem(id: Long): MLCompletionLogItem {
    val current = requestIdToItem[id]
    if (current != null) {
      return current
    }

    // New items go in at index 0, so the last list entry is the oldest. With 50 requests stored,
    // the 51st id evicts that entry before it is added.
    if (requestIdToItem.size >= MAX_TABS) {
      removeAndDisposeLastTab()
    }

    requestIdToTab[id] = CompletionsWindowTabs(disposable)
    val item = MLCompletionLogItem(id = id, state = MLCompletionLogItem.State.IN_PROGRESS)
    requestIdToItem[id] = item
    completionsListModel.add(0, item)
    // Selecting index 0 fires the selection listener, which shows the newest request's tab.
    completionsListView.selectedIndex = 0

    return item
  }

  private fun removeAndDisposeLastTab() {
    val lastRequestId = completionsListModel.items.last().id
    val tab = requestIdToTab.remove(lastRequestId)
    tab?.let { Disposer.dispose(it) }
    requestIdToItem.remove(lastRequestId)
    completionsListModel.remove(completionsListModel.size - 1)
    completionsListView.updateUI()
  }

  private fun updateItemRepresentation(item: MLCompletionLogItem, payload: SessionMessagePayload) {
    // Items are replaced with copies. Payload types not listed here leave the item unchanged.
    val newItem = when (payload) {
      is CompletionInvoked -> item.copy(start = payload.timestamp)
      is ClientSelected -> item.copy(client = payload.name)
      is AddCachedProposals -> item.copy(pluginCacheType = payload.pluginCacheType)
      is PipelineStartsWith -> item.copy(results = item.results.copy(proposed = payload.proposals.size))
      is ResultProposals -> item.copy(
        results = item.results.copy(shown = payload.proposals.size),
        state = MLCompletionLogItem.State.SUCCEEDED,
        finished = payload.timestamp
      )
      else -> null
    }
    if (newItem != null) {
      // The index is looked up using the old item, so this must run before the map entry is
      // replaced.
      completionsListModel.setElementAt(newItem, completionsListModel.getElementIndex(item))
      requestIdToItem[item.id] = newItem
    }
  }

  fun refresh() {
    component.revalidate()
    component.repaint()
  }

  /**
   * Nothing is released here directly; the scope cancellation and listener registered on this
   * object are disposed with it.
   */
  override fun dispose() = Unit

  private companion object {
    private const val MAX_TABS = 50
  }
}
