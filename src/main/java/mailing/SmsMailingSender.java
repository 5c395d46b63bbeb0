/*
 * Runs an SMS mailing as a cancellable background task. Messages are stored in one transaction,
 * then placed in a shared queue that a two-thread scheduled pool works through one message at a
 * time. Each message is sent, checked for delivery status, or skipped, and each asynchronous
 * callback ends in processNextMessage, which keeps the chain moving. When the queue is empty,
 * finish saves statistics, completes the task and shuts down the pool, the connection and the API.
 * The mode field drives the title, the status text and whether progress is shown. shutdown closes
 * the pool and connection for good, so each instance handles a single run started by storeAndSend,
 * checkStatuses or retrySending.
 */
package mailing;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import common.base.StreamUtils;
import common.base.async.Async;
import common.db.Conn;
import common.swing.bgtask.BackgroundTask;
import common.swing.bgtask.BackgroundTaskManager;
import common.swing.util.Swing;

import forms.FormManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import mailing.model.SmsGateway;
import mailing.model.SmsMessageState;
import mailing.model.SmsOnlineStat;
import mailing.model.SmsQueue;
import mailing.model.SmsStat;

import sms.SmsGatewayApi;
import sms.dao.SmsMessageDao;
import sms.model.LinkedSmsGateway;
import sms.model.Message;
import sms.model.SendStatus;
import sms.model.SendStatusResponse;
import sms.model.SmsMailing;
import sms.model.SmsMessage;

import util.Log;

/**
 * Класс, обрабатывающий сообщения в очереди отправки и опрашивающий шлюз о статусе сообщений.
 * <p/>
 * Сообщения из очереди (messageQueue) обрабатываются шлюзом поочередно: сначала отправляются, затем для принятых
 * шлюзом сообщений несколько раз запрашивается статус доставки.
 */
public class SmsMailingSender extends BackgroundTask {

  /**
   * Phase of the run, read by title, status and hasProgress; handle switches Sending to
   * StatusCheckingAfterSending and finish switches it back, while Starting has no title and yields
   * an empty string.
   */
  public enum Mode {
    Starting, Saving, Sending, StatusCheckingAfterSending, StatusChecking
  }

  /**
   * Number of status checks given to a newly accepted message when it is re-queued in
   * handleAccepted.
   */
  public static final int CHECK_STATUS_ATTEMPTS = 3;

  private final SmsGatewayApi api;
  private final SmsGateway gateway;
  private final SmsQueue messageQueue = new SmsQueue();
  private final AtomicReference<SmsMailing> currentMailing = new AtomicReference<>();
  private final SmsOnlineStat stat;
  private final String mailingName;
  /**
   * An empty string means no error; once completeWithError sets it, status shows this text instead
   * of the counters.
   */
  private final AtomicReference<String> lastError;
  private final Consumer<Integer> displayMailing;
  /**
   * Held atomically because pool threads and gateway callbacks write it, and the task accessors
   * read it.
   */
  private final AtomicReference<Mode> currentMode;
  /**
   * Пул потоков для отправки и проверки статуса сообщений.
   */
  private final ScheduledExecutorService exec;
  /**
   * One connection shared by storing, every DAO call in the callbacks and saveStat; shutdown
   * closes it.
   */
  private final Conn conn;

  public SmsMailingSender(LinkedSmsGateway gateway, String mailingName, Consumer<Integer> displayMailing) {
    this.api = gateway.api();
    this.gateway = gateway.gateway;
    this.exec = Executors.newScheduledThreadPool(2);
    this.conn = Conn.create();
    this.stat = new SmsOnlineStat();
    this.mailingName = mailingName;
    this.currentMode = new AtomicReference<>(Mode.Starting);
    this.lastError = new AtomicReference<>("");
    this.displayMailing = displayMailing;
    this.registerBackgroundTask();
  }

  /**
   * The returned future completes as soon as the messages are stored, not when sending ends, and
   * completes exceptionally if storing fails; update runs first so the Saving title appears before
   * the insert.
   */
  public CompletableFuture<Void> storeAndSend(List<Message> messages) {
    stat.init(messages.size());
    currentMode.set(Mode.Saving);
    update();
    CompletableFuture<Void> future = new CompletableFuture<>();
    Async.<SmsMailing>async(() -> store(messages, mailingName)).onSuccess(m -> {
      future.complete(null);
      currentMode.set(Mode.Sending);
      run(m);
    }).onFailure(future::completeExceptionally);
    return future;
  }

  /**
   * Re-queues only messages that still need a status check, wrapped in a new mailing with the same
   * id so that saveStat still targets the stored mailing.
   */
  public void checkStatuses(SmsMailing mailing) {
    currentMode.set(Mode.StatusChecking);
    List<SmsMessage> toCheck = StreamUtils.filter(mailing.messages, SmsMessage::requiresStatusCheck);
    run(new SmsMailing(mailing.id, mailing.name, toCheck));
  }

  public void run(SmsMailing mailing) {
    stat.init(mailing.messages.size());
    currentMailing.set(mailing);
    // The queue is filled on the pool thread, and the first processNextMessage starts the chain
    // that each handled message continues.
    exec.execute(() -> {
      messageQueue.addAll(mailing.messages);
      processNextMessage();
    });
  }

  /**
   * currentMailing keeps the whole mailing while progress counts only sendable messages; for
   * example, a mailing of 10 with 3 sendable gives maxProgress 3.
   */
  public void retrySending(SmsMailing mailing) {
    currentMode.set(Mode.Sending);
    List<SmsMessage> toDeliver = StreamUtils.filter(mailing.messages, SmsMessage::canBeSent);
    stat.init(toDeliver.size());
    currentMailing.set(mailing);
    exec.execute(() -> {
      messageQueue.addAll(toDeliver);
      processNextMessage();
    });
  }

  @Override
  public void display() {
    displayMailing.accept(currentMailing.get().id);
  }

  @Override
  public boolean canCancel() {
    return true;
  }

  @Override
  public String title() {
    switch (currentMode.get()) {
      case Saving:
        return Dict.$("smsMailingSaving");
      case Sending:
        return Dict.$("smsMailingSending");
      case StatusChecking:
        return Dict.$("smsStatusChecking");
      case StatusCheckingAfterSending:
        return Dict.$("smsStatusChecking");
    }
    return "";
  }

  @Override
  public int maxProgress() {
    return stat.count.get();
  }

  @Override
  public boolean hasProgress() {
    // The bar shows only during Sending; after the first status check the mode becomes
    // StatusCheckingAfterSending, so progress is hidden until finish.
    return currentMode.get() == Mode.Sending;
  }

  @Override
  public int progress() {
    return stat.handled.get();
  }

  @Override
  public String status() {
    // Lists the total and only the non-zero counters for the current mode, joined by three spaces;
    // for example, Sending with 4 sent and 0 failed gives the total and the sent count.
    String error = lastError.get();
    if (error.isEmpty()) {
      List<String> res = Lists.newArrayList();
      res.add(Dict.$("messagesTotal", stat.count.get()));
      int delivered = stat.delivered.get();
      int failed = stat.failed.get();
      switch (currentMode.get()) {
        case Sending:
          int sent = stat.sent.get();
          if (sent > 0)
            res.add(Dict.$("messagesSent", sent));
          if (failed > 0)
            res.add(Dict.$("messagesFailed", failed));
          break;
        case StatusChecking:
        case StatusCheckingAfterSending:
          if (delivered > 0)
            res.add(Dict.$("messagesDelivered", delivered));
          if (failed > 0)
            res.add(Dict.$("messagesFailed", failed));
          break;
      }
      return Joiner.on("   ").join(res);
	  } else {
	    return error;
    }
  }

  @Override
  public boolean hasDisplay() {
    return true;
  }

  /**
   * Dispatches on message state; a message that can be neither sent nor checked is dropped and the
   * next one is processed at once on the same thread.
   */
  private void handle(SmsMessage message) {
    if (message.canBeSent()) {
      send(message);
    } else if (message.canBeChecked()) {
      currentMode.compareAndSet(Mode.Sending, Mode.StatusCheckingAfterSending);
      checkStatus(message);
      update();
    } else {
      processNextMessage();
    }
  }

  private void send(SmsMessage message) {
    // The result has an error side and a success side; both handlers call processNextMessage, so
    // either outcome advances the queue.
    api.send(message.message).thenAccept(e ->
      e.withLeft(x -> handleSendError(x, message))
        .withRight(y -> handleAccepted(message.accepted(y.id))));
  }

  /**
   * Извлечь из очереди следующее сообщение и обработать его, если оно не отложено на будущее, или
   * отложить его обработку. Если очередь пуста, завершить рассылку.
   */
  private void processNextMessage() {
    // Once the task is cancelled or completed, pending callbacks stop here instead of taking more
    // messages.
    if (!isRunning())
      return;
    if (messageQueue.isEmpty()) {
      finish();
    } else {
      SmsMessage message = messageQueue.peek();
      // Only the head is inspected: a suspended head is polled again after one second without
      // being removed, so due messages behind it wait too.
      if (message.suspendedTill == 0 || message.suspendedTill < System.currentTimeMillis())
        handle(messageQueue.take());
      else
        exec.schedule(this::processNextMessage, 1, TimeUnit.SECONDS);
    }
  }

  /**
   * Id 0 means no stored mailing, so nothing is written; otherwise statistics are recalculated
   * from the messages reloaded from the database, not from the in-memory counters.
   */
  private void saveStat() {
    int id = currentMailing.get().id;
    if (id == 0)
      return;
    try {
      SmsMessageDao.saveStat(id, SmsStat.calc(SmsMessageDao.loadMailingMessages(id, conn)), conn);
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  private void notify(SmsMessage message) {
    // Forms are Swing components, so updates are moved onto the event dispatch thread.
    Swing.ensureEDT(() -> {
      FormManager.find(SmsMailingForm.class).forEach(x -> x.update(message));
      FormManager.find(SmsMailingCatalogForm.class).forEach(x -> x.reveal(message.message.mailingId));
    });
  }

  private void notifyFinished() {
    Swing.ensureEDT(() -> {
      FormManager.find(SmsMailingForm.class).forEach(SmsMailingForm::sendingFinished);
      FormManager.find(SmsMailingCatalogForm.class).forEach(x -> x.update(false));
    });
  }
  
  /**
   * The accepted message goes back into the same queue with a check budget, so its delivery status
   * is polled later in this run; a database error ends the whole task with a save error.
   */
  private void handleAccepted(SmsMessage message) {
    try {
      SmsMessageDao.markAsAccepted(message, conn);
      stat.accepted.incrementAndGet();
      stat.handled.incrementAndGet();
      if (message.notScheduled())
        messageQueue.enqueue(message.withAttempts(CHECK_STATUS_ATTEMPTS));
      notify(message);
      update();
      processNextMessage();
    } catch (SQLException e) {
      Log.write(e);
      completeWithError(Dict.$("error.save"));
      shutdown();
    }
  }

  /**
   * A send failure counts as handled, so progress still advances; only a failure to record it
   * stops the task.
   */
  private void handleSendError(sms.model.Error e, SmsMessage message) {
    try {
      SmsMessageDao.setError(message.id, e.getError(), SmsMessageState.FailedToSend, SendStatus.Failed, conn);
      stat.failed.incrementAndGet();
      stat.handled.incrementAndGet();
      processNextMessage();
    } catch (SQLException e1) {
      Log.write(e1);
      completeWithError(Dict.$("error.save"));
      shutdown();
    }
  }

  /**
   * Queued messages that could still be sent are marked as cancelled, while those waiting for
   * status checks are simply dropped; forms are not notified while the task manager itself is
   * shutting down.
   */
  @Override
  public void doCancel() {
    try {
      for (SmsMessage message : StreamUtils.filter(messageQueue.clear(), SmsMessage::canBeSent))
        SmsMessageDao.cancelSending(message, conn);
      saveStat();
      shutdown();
      if (!BackgroundTaskManager.SELF.isShutdown())
        notifyFinished();
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  /**
   * Restores Sending so the final title and status show the sending summary, and completes the
   * task before closing resources.
   */
  private void finish() {
    currentMode.compareAndSet(Mode.StatusCheckingAfterSending, Mode.Sending);
    saveStat();
    completeBackgroundTask();
    shutdown();
    update();
    notifyFinished();
  }

  /**
   * Mailing, messages and statistics are written in one transaction; on error it rolls back, shuts
   * down and rethrows so the storeAndSend future fails, and auto-commit is restored in every case.
   */
  private SmsMailing store(List<Message> messages, String mailingName) throws SQLException {
    try {
      conn.begin();
      int mailingId = SmsMessageDao.createMailing(mailingName, conn);
      List<SmsMessage> saved = Lists.newArrayList();
      for (Message m : messages)
        saved.add(store(m.withMailing(mailingId)));
      SmsMessageDao.saveStat(mailingId, SmsStat.calc(saved), conn);
      conn.commit();
      return new SmsMailing(mailingId, mailingName, saved);
    } catch (SQLException e) {
      conn.rollback();
      Log.write(e);
      shutdown();
      throw e;
    } finally {
      conn.restoreAutoCommit();
    }
  }

  private SmsMessage store(Message m) throws SQLException {
    return SmsMessageDao.insert(m, conn, gateway);
  }

  private void checkStatus(SmsMessage message) {
    api.status(message.gatewayMessageId, message.message.phone)
      .thenAccept(s ->
        s.withLeft(x -> handleStatusFailure(x, message))
          .withRight(y -> handleStatusResponse(y, message)));
  }

  /**
   * SMSCSubmitted means still in transit: the message is marked Sent and checked again. Delivered
   * is final. Failed or SMSCRejected is recorded as an error. Any other status schedules another
   * check with no state change.
   */
  private void handleStatusResponse(SendStatusResponse response, SmsMessage message) {
    if (response.status == SendStatus.SMSCSubmitted) {
      SmsMessage updated = message.withState(SmsMessageState.Sent);
      changeState(updated, SendStatus.SMSCSubmitted, response.errorMessage);
      notify(updated);
      scheduleNextStatusCheck(updated);
    } else if (response.status == SendStatus.Delivered) {
      SmsMessage updated = message.withState(SmsMessageState.Delivered);
      stat.delivered.incrementAndGet();
      changeState(updated, SendStatus.Delivered, response.errorMessage);
      notify(updated);
    } else if (response.status == SendStatus.Failed || response.status == SendStatus.SMSCRejected) {
      SmsMessage updated = message.withState(SmsMessageState.Error);
      // handleStatusError itself moves on to the next message
      handleStatusError(response.errorMessage, response.status, updated);
      return;
    } else {
      scheduleNextStatusCheck(message);
    }
    processNextMessage();
  }

  private void handleStatusError(String error, SendStatus status, SmsMessage updated) {
    handleStatusCheckingError(error, SmsMessageState.Error, status, updated);
  }

  private void handleStatusFailure(sms.model.Error failure, SmsMessage message) {
    handleStatusCheckingError(failure.getError(), SmsMessageState.FailedToGetStatus, SendStatus.Failed, message);
  }

  /**
   * Database errors here are only logged, unlike the send paths, which abort the task.
   */
  private void handleStatusCheckingError(String error, SmsMessageState state, SendStatus status, SmsMessage message) {
    stat.failed.incrementAndGet();
    Log.logged(() -> SmsMessageDao.setError(message.id, error, state, status, conn));
    processNextMessage();
  }

  private void scheduleNextStatusCheck(SmsMessage message) {
    // When no attempts remain the message is not re-queued, so it keeps its last stored state.
    if (message.attemptsLeft()) {
      SmsMessage updated = message.scheduleNextAttempt();
      messageQueue.enqueue(updated);
    }
  }

  private void changeState(SmsMessage message, SendStatus status, String error) {
    Log.logged(() -> SmsMessageDao.updateState(message, status, error, conn));
  }

  private void completeBackgroundTask() {
    // A single failed message marks the whole task Failed, for example 1 failure out of 100.
    complete(stat.failed.get() == 0 ? State.Completed : State.Failed);
  }

  private void completeWithError(String error) {
    lastError.set(error);
    complete(State.Failed);
  }

  private void shutdown() {
    exec.shutdownNow();
    Conn.close(conn);
    api.shutdown();
  }
}
