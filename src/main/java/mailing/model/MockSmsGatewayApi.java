/*
 * Fake SMS gateway that answers send and status requests with randomly chosen outcomes after a
 * random delay, printing each step to standard output instead of contacting a network. Each
 * request picks its result at once, then a single-thread scheduler completes the returned future
 * when the delay has passed. The overriding send() and status() do not call the request-building
 * and response-parsing hooks, which return null or empty values. Accepted sends draw ids from a
 * counter that starts at 1.
 */
package mailing.model;

import common.base.Either;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import sms.SmsGatewayApi;
import sms.model.Accepted;
import sms.model.Failure;
import sms.model.Message;
import sms.model.ProxyParams;
import sms.model.Reject;
import sms.model.SendStatus;
import sms.model.SendStatusResponse;
import sms.model.SmsGatewayParams;

public class MockSmsGatewayApi extends SmsGatewayApi {
  /**
   * Each Accepted result takes the current value and increments it atomically, so ids run 1, 2, 3
   * across all sends of this instance.
   */
  private final AtomicInteger id = new AtomicInteger(1);
  /**
   * One scheduler thread runs every delayed completion, so completions happen one after another on
   * that thread.
   */
  private final ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);

  /**
   * Each call builds a new instance with its own counter and scheduler thread.
   */
  public static MockSmsGatewayApi get() {
    return new MockSmsGatewayApi();
  }

  public MockSmsGatewayApi() {
    // Passes null for both base-class arguments; the overridden methods here never read them.
    this(null, null);
  }

  protected MockSmsGatewayApi(SmsGatewayParams p, Optional<ProxyParams> pp) {
    super(p, pp);
  }

  @Override
  protected String gateUrl() {
    return null;
  }

  @Override
  protected Optional<String> sendersPath() {
    return Optional.empty();
  }

  @Override
  protected String sendPath() {
    return "send";
  }

  @Override
  protected String statusPath() {
    return "status";
  }

  @Override
  protected Optional<String> balancePath() {
    return Optional.empty();
  }

  @Override
  protected Optional<String> smsCountPath() {
    return Optional.empty();
  }

  @Override
  protected Params authParams() {
    return null;
  }

  @Override
  protected Params sendParams(Message message) {
    return null;
  }

  @Override
  protected Params statusParams(String sendId, String customerId) {
    return null;
  }

  @Override
  protected Either<sms.model.Error, List<String>> handleSendersResponse(String html) {
    return null;
  }

  /**
   * An element with a cumulative percentage bound, read by randomElem().
   */
  private interface Distributed {
    int value();
  }

  /**
   * Values are cumulative upper bounds out of 100, not shares. Accepted covers 0-79 (80%), Reject
   * 80-84 (5%), Failure 85-89 (5%) and Exception 90-99 (10%). The bounds must rise in declaration
   * order for randomElem() to pick correctly.
   */
  private enum SendResult implements Distributed {
    // распределение статистики ответов в процентах
    Accepted(80), Reject(85), Failure(90), Exception(100);

    private final int value;

    SendResult(int _value) {
      value = _value;
    }

    @Override
    public int value() {
      return value;
    }
  }

  /**
   * The cumulative bounds give Queued 30%, Pending 5%, Submitted 5%, Rejected 5%, Delivered 45%,
   * Failure 5% and Exception 5%.
   */
  private enum StatusResult implements Distributed {
    // распределение статистики ответов в процентах
    Queued(30), Pending(35), Submitted(40), Rejected(45), Delivered(90), Failure(95), Exception(100);

    private final int value;

    StatusResult(int _value) {
      value = _value;
    }

    @Override
    public int value() {
      return value;
    }
  }

  /**
   * Builds a new formatter on each call and gives local time to the millisecond.
   */
  private String ts() {
    DateTimeFormatter df = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss.SSS");
    return df.format(LocalDateTime.now());
  }

  private void print(String s) {
    System.out.println(ts() + ": " + s);
  }

  @Override
  public CompletableFuture<Either<sms.model.Error, Accepted>> send(Message m) {
    print("Sending to " + m.phone);
    CompletableFuture<Either<sms.model.Error, Accepted>> promise = new CompletableFuture<>();
    Either<sms.model.Error, Accepted> result = randomSendResult(m);
    long ms = randomDelay();
    exec.schedule(() -> {
      print("Complete SEND request to " + m.phone + "   <= " + result + " in " + ms + "ms");
      promise.complete(result);
    }, ms, TimeUnit.MILLISECONDS);
    return promise;
  }

  @Override
  public CompletableFuture<Either<sms.model.Error, SendStatusResponse>> status(String sendId, String customerId) {
    print("Request status of message " + sendId + " to " + customerId);
    CompletableFuture<Either<sms.model.Error, SendStatusResponse>> promise = new CompletableFuture<>();
    Either<sms.model.Error, SendStatusResponse> result = randomStatusResult(sendId, customerId);
    long ms = randomDelay();
    exec.schedule(() -> {
      print("Complete STATUS request for message " + sendId + " to " + customerId + "   <= " + result
          + " in " + ms + "ms");
      promise.complete(result);
    }, ms, TimeUnit.MILLISECONDS);
    return promise;
  }

  public SendResult getSendResult() {
    return randomElem(SendResult.values());
  }

  /**
   * Only the Accepted draw yields a Right, carrying the next counter id as a string. Reject,
   * Failure and Exception yield Lefts of the Reject, Error and Failure types. The default branch
   * cannot run, because every SendResult constant has a case.
   */
  public Either<sms.model.Error, Accepted> randomSendResult(Message m) {
    Either<sms.model.Error, Accepted> result = null;
    switch (getSendResult()) {
      case Accepted:
        // getAndIncrement returns the value before incrementing, so the first accepted message
        // gets "1".
        result = Either.right(new Accepted(id.getAndIncrement() + ""));
        break;
      case Reject:
        result = Either.left(new Reject("Rejected sending to " + m.phone, ""));
        break;
      case Failure:
        result = Either.left(new sms.model.Error("Failed to send to " + m.phone));
        break;
      case Exception:
        result = Either.left(new Failure(new Exception("Network problem in sending")));
        break;
      default:
        print("WRONG state in randomSendResult");
        throw new IllegalStateException("Shoudn't be here");
    }
    print("Result for " + m.phone + " => " + result);
    return result;
  }

  static Deque<StatusResult> statusResults = new LinkedList<StatusResult>() {{
    add(StatusResult.Queued);
    add(StatusResult.Pending);
    add(StatusResult.Submitted);
    add(StatusResult.Delivered);
  }};

  private StatusResult getStatusResult() {
    return randomElem(StatusResult.values());
  }

  /**
   * Five outcomes are Rights carrying a SendStatus and a fixed code string, and only Failure and
   * Exception are Lefts. Rejected is therefore a Right, so callers must read the status, not just
   * the side of the Either, to detect a rejection.
   */
  private Either<sms.model.Error, SendStatusResponse> randomStatusResult(String sendId, String customerId) {
    Either<sms.model.Error, SendStatusResponse> result = null;
    switch (getStatusResult()) {
      case Queued:
        result = Either.right(new SendStatusResponse(SendStatus.Queued, "001"));
        break;
      case Pending:
        result = Either.right(new SendStatusResponse(SendStatus.Pending, "002"));
        break;
      case Submitted:
        result = Either.right(new SendStatusResponse(SendStatus.SMSCSubmitted, "003"));
        break;
      case Rejected:
        result = Either.right(new SendStatusResponse(SendStatus.SMSCRejected, "004"));
        break;
      case Delivered:
        result = Either.right(new SendStatusResponse(SendStatus.Delivered, "005"));
        break;
      case Failure:
        result = Either.left(new sms.model.Error("Failed to get status of #" + sendId));
        break;
      case Exception:
        result = Either.left(new Failure(new Exception("Network problem in checking status")));
        break;
      default:
        print("WRONG state in randomStatusResult");
        throw new IllegalStateException("Shoudn't be here");
    }
    print("Result for message #" + sendId + " to " + customerId + " => " + result);
    return result;
  }

  /**
   * Two-stage draw: a first number from 0 to 99 picks the range. Below 90 (90% of calls) the delay
   * is uniform in 0-299 ms, otherwise in 0-1999 ms; for example, i = 95 allows up to 1999 ms.
   */
  public int randomDelay() {
    int i = (new Random()).nextInt(100);
    return (new Random()).nextInt(i < 90 ? 300 : 2000);
  }

  /**
   * Draws one number from 0 to 99 and returns the first element whose bound exceeds it. Example
   * with SendResult: 82 fails Accepted (82 < 80 is false) and matches Reject (82 < 85). The array
   * must be in rising order. The last-element fallback applies only if no bound exceeds the
   * number, which cannot happen when the final bound is 100.
   */
  private <E extends Distributed> E randomElem(E[] ary) {
    int rnd = (new Random()).nextInt(100);
    for (E it : ary) {
      if (rnd < it.value()) {
        return it;
      }
    }
    return ary[ary.length - 1];
  }

  @Override
  protected Either<sms.model.Error, Accepted> handleSendResponse(String html) {
    return null;
  }

  @Override
  protected Either<sms.model.Error, SendStatusResponse> handleStatusResponse(String html) {
    return null;
  }

  @Override
  public void shutdown() {
    exec.shutdownNow();
    super.shutdown();
  }
}
