/*
 * Runs request/response round trips over an MTProto-style session. Each pass of exchange packs
 * queued requests and pending acks into one envelope, or a container when there are several, and
 * records it in outbox and messagesById. It sends the envelope through TelegramConnection, then
 * flattens containers and gzip layers in the reply. Each reply is matched to a PromisedResult
 * created for every method sent. requestQueue, pendingAckIds, outbox and messagesById live on the
 * instance and carry over between exchange calls, so acks and requeued requests left from one call
 * go out with the next.
 */
package ninja.sesame.app.edge.apps.telegram.api;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import session.ClientSession;
import app.util.CompressionUtil;
import app.core.DebugLog;
import ninja.sesame.app.edge.apps.telegram.schema.TL;
import ninja.sesame.app.edge.apps.telegram.schema.TlDeserializer;

public class TelegramPump {

    /**
     * Tag passed to every DebugLog call in this class.
     */
    private static final String TAG = "TG_Pump";

    /**
     * Log of every envelope this pump sent and received; it lasts as long as the pump's connection.
     */
    public List<MtprotoMessage> outbox = new ArrayList();

    /**
     * Index of every envelope this pump sent and received by msgId, used to find the request a
     * BadServerSalt refers to.
     */
    public Map<Long, MtprotoMessage> messagesById = new TreeMap();

    /**
     * Explode a container into its child messages.
     */
    public static MtprotoMessage[] explodeContainer(MtprotoMessage containerMessage) {
        // Returns null when the body is not a container; callers check for this. Each child keeps
        // its own msgId, seqNo and body but takes the container's local time, salt and session id.
        if (containerMessage.body instanceof TL.MsgContainer) {
            TL.MsgContainer container = (TL.MsgContainer)containerMessage.body;
            MtprotoMessage[] messages = new MtprotoMessage[container.messages.length];
            for (int i = 0; i < container.messages.length; i++) {
                TL.MsgContainer.ContainerMessage containerMessage_i = container.messages[i];
                MtprotoMessage message_i = new MtprotoMessage(containerMessage.localTime, containerMessage.serverSalt, containerMessage.sessionId, containerMessage_i.msgId, containerMessage_i.seqNo, containerMessage_i.body);
                messages[i] = message_i;
            }
            return messages;
        }
        return null;
    }

    /**
     * Find all promised results in a list based on matching message ID.
     */
    public static List<PromisedResult> findAllByMsgId(List<PromisedResult> promisedResults, long msgId) {
        // Never returns null; an empty input or no match gives an empty list, which callers treat
        // as "unmatched".
        List<PromisedResult> foundResults = new ArrayList();
        for (int i = 0; i < promisedResults.size(); i++) {
            PromisedResult promisedResult = promisedResults.get(i);
            if (promisedResult.caller.msgId == msgId) {
                foundResults.add(promisedResult);
            }
        }
        return foundResults;
    }

    /**
     * Find a promised result in a list based on a specific request object.
     */
    public static PromisedResult findByRequest(List<PromisedResult> promisedResults, TL.TLMethod request) {
        for (int i = 0; i < promisedResults.size(); i++) {
            PromisedResult promisedResult = promisedResults.get(i);
            // Compares with ==, so only the exact request instance matches, not an equal copy.
            if (promisedResult.caller.body == request) {
                return promisedResult;
            }
        }
        return null;
    }

    /**
     * Find a promised result in a list based on the matching predicate.
     */
    public static PromisedResult findMatchingResult(List<PromisedResult> promisedResults, MtprotoMessage response) {
        for (int i = 0; i < promisedResults.size(); i++) {
            PromisedResult promisedResult = promisedResults.get(i);
            // Only promises whose caller body is a TLMethod are considered, and that method's
            // acceptsResult decides. The first accepting promise in list order wins.
            if (promisedResult.caller.body instanceof TL.TLMethod && ((TL.TLMethod)promisedResult.caller.body).acceptsResult(promisedResult, response))
                return promisedResult;
        }
        return null;
    }

    /**
     * Remove all matching entries from a list by msgId.
     * @return the number of items removed.
     */
    public static int removeByMsgId(List<PromisedResult> promisedResults, long msgId) {
        int removed = 0;
        // Removes through the iterator so the list can shrink during the walk without a
        // ConcurrentModificationException.
        Iterator<PromisedResult> iter = promisedResults.iterator();
        while (iter.hasNext()) {
            PromisedResult promisedResult = iter.next();
            if (promisedResult.caller.msgId == msgId) {
                removed++;
                iter.remove();
            }
        }
        return removed;
    }

    /**
     * Methods waiting for the next send; exchange drains the whole queue on every pass.
     */
    private Queue<TL.TLMethod> requestQueue = new ArrayDeque<>();
    /**
     * A TreeSet, so duplicate ids collapse and the ack batch is built in ascending order.
     */
    private Set<Long> pendingAckIds = new TreeSet<>();

    public void enqueueRequest(TL.TLMethod request) {
        requestQueue.add(request);
    }

    public void addAck(long msgId) {
        pendingAckIds.add(msgId);
    }

    public void addAcks(long[] msgIds) {
        for (long msgId_i : msgIds) {
            addAck(msgId_i);
        }
    }

    /**
     * Loops until every promise made in this call has a response and both queues are empty, capped
     * at 20 passes. It returns only the promises that resolved, each with its response set.
     * Promises still open after the cap are not returned.
     */
    public List<PromisedResult> exchange(ClientSession clientSession, TL.TLMethod request) throws IOException {
        List<PromisedResult> promises = new ArrayList<>();
        List<PromisedResult> promiseResults = new ArrayList<>();

        boolean isFirstRun = true;
        boolean promisesResolved = false;
        int loopCounter = 0;
        // For example, once an RpcResult answers the request, its msgId sits in pendingAckIds, so
        // one more pass sends a lone MsgsAck before the loop ends.
        while ((!promisesResolved || !requestQueue.isEmpty() || !pendingAckIds.isEmpty()) && loopCounter < 20) {
            loopCounter++;
            if (isFirstRun) {
                // The caller's request goes onto the session's pump only on the first pass; later
                // passes send only requeued work, acks or pings.
                clientSession.pump.enqueueRequest(request);
                isFirstRun = false;
            }

            List<TL.TLObject> payloads = new ArrayList<>();
            if (!pendingAckIds.isEmpty()) {
                long[] knownMsgIds = TL.LongVector.unbox(pendingAckIds.toArray(new Long[pendingAckIds.size()]));
                payloads.add(new TL.MsgsAck(knownMsgIds));
                // Cleared after copying so each id is acked once; a BadServerSalt reply can put
                // them back through addAcks.
                pendingAckIds.clear();
            }

            payloads.addAll(requestQueue);
            requestQueue.clear();

            if (payloads.isEmpty()) {
                // With nothing queued a Ping is sent, so the pass still makes a round trip and can
                // pick up server messages.
                payloads.add(new TL.Ping(System.currentTimeMillis()));
            }

            List<MtprotoMessage> outMessages = new ArrayList();
            MtprotoMessage outEnvelope;
            if (payloads.size() == 1) {
                // single message
                TL.TLObject payload = payloads.get(0);
                long outMsgId = clientSession.nextMsgId();
                // The flag tells nextSeqNo whether the payload is a method.
                int outSeqNo = clientSession.nextSeqNo(payload instanceof TL.TLMethod);
                outEnvelope = new MtprotoMessage(clientSession.serverSalt, clientSession.sessionId, outMsgId, outSeqNo, payload);
                outMessages.add(outEnvelope);
                messagesById.put(outEnvelope.msgId, outEnvelope);
            } else {
                // container
                TL.MsgContainer container = new TL.MsgContainer();
                container.messages = new TL.MsgContainer.ContainerMessage[payloads.size()];
                for (int j = 0; j < payloads.size(); j++) {
                    TL.TLObject payload_j = payloads.get(j);
                    TL.MsgContainer.ContainerMessage containerMessage_j = new TL.MsgContainer.ContainerMessage();
                    containerMessage_j.msgId = clientSession.nextMsgId();
                    containerMessage_j.seqNo = clientSession.nextSeqNo(payload_j instanceof TL.TLMethod);
                    // Serializes the payload here to fill in the container's length field for the
                    // child.
                    containerMessage_j.length = payload_j.serialize().length;
                    containerMessage_j.body = payload_j;
                    container.messages[j] = containerMessage_j;

                    MtprotoMessage innerEnvelope_j = new MtprotoMessage(clientSession.serverSalt, clientSession.sessionId, containerMessage_j.msgId, containerMessage_j.seqNo, containerMessage_j.body);
                    // outEnvelope briefly points at each child but is overwritten by the container
                    // below, so the container is what gets sent.
                    outMessages.add(outEnvelope = innerEnvelope_j);
                    messagesById.put(containerMessage_j.msgId, innerEnvelope_j);
                }
                long outMsgId = clientSession.nextMsgId();
                // The container gets its own msgId after its children, and nextSeqNo is told it is
                // not a method.
                int outSeqNo = clientSession.nextSeqNo(false);
                outEnvelope = new MtprotoMessage(clientSession.serverSalt, clientSession.sessionId, outMsgId, outSeqNo, container);
                outMessages.add(outEnvelope);
                messagesById.put(outEnvelope.msgId, outEnvelope);
            }

            // check the outbound queue for methods so we know if we should wait for a result
            // if any exist, we expect a result from the server
            Queue<MtprotoMessage> outPeekQueue = new ArrayDeque(outMessages);
            // Creates a promise for each method sent, including container children but not the
            // container itself. A wrapper method also queues its inner method, so nested wrappers
            // unwrap one level per poll.
            while (!outPeekQueue.isEmpty()) {
                MtprotoMessage outPeek = outPeekQueue.poll();
                if (outPeek == null)
                    continue;

                if (outPeek.body instanceof TL.TLMethod) {
                    promises.add(new PromisedResult(outPeek));

                    if (outPeek.body instanceof TL.TLWrapperMethod) {
                        outPeekQueue.add(MtprotoMessage.withObject(outPeek, ((TL.TLWrapperMethod)outPeek.body).getInner()));
                    }
                }
            }

            // promises persists across passes, so a pass that sends only an ack is still critical
            // while an earlier request is unanswered.
            boolean isCritical = !promises.isEmpty();

            MtprotoMessage inEnvelope = TelegramConnection.sendMessage(clientSession, outEnvelope, isCritical);
            outbox.add(outEnvelope);
            if (inEnvelope != null) {
                outbox.add(inEnvelope);
                messagesById.put(inEnvelope.msgId, inEnvelope);
            }

            // With no reply and nothing awaited the pass ends here. A null reply while critical
            // falls through with no messages, so the promises stay open and the loop tries again.
            if (inEnvelope == null && !isCritical) {
                continue;
            }

            List<MtprotoMessage> inMessages = new ArrayList<>();
            if (inEnvelope != null) {
                Queue<MtprotoMessage> inQueue = new ArrayDeque<>();
                inQueue.add(inEnvelope);
                // Flattens breadth-first: containers are exploded and gzip layers unpacked and
                // requeued until only plain messages reach inMessages. Container children are
                // indexed in messagesById as they are found.
                while (!inQueue.isEmpty()) {
                    MtprotoMessage inMessage = inQueue.poll();
                    if (inMessage.body instanceof TL.MsgContainer) {
                        MtprotoMessage[] inMessage_i = explodeContainer(inMessage);
                        if (inMessage_i != null) {
                            for (int i = 0; i < inMessage_i.length; i++) {
                                inQueue.add(inMessage_i[i]);
                                messagesById.put(inMessage_i[i].msgId, inMessage_i[i]);
                            }
                        }
                        continue;
                    }
                    // A gzipped RpcResult has its result replaced in place and the same message
                    // requeued; if unpacking fails the message is logged and dropped.
                    if (inMessage.body instanceof TL.RpcResult && ((TL.RpcResult) inMessage.body).result instanceof TL.GzipPacked) {
                        byte[] unpacked = CompressionUtil.gunzip(((TL.GzipPacked)((TL.RpcResult)inMessage.body).result).data);
                        if (unpacked != null) {
                            TL.TLObject gzipResult = TlDeserializer.read(ByteBuffer.wrap(unpacked));
                            ((TL.RpcResult)inMessage.body).result = gzipResult;
                            inQueue.add(inMessage);
                        } else {
                            DebugLog.logError(TAG, "unable to unpack gzipped data");
                        }
                        continue;
                    }
                    if (inMessage.body instanceof TL.GzipPacked) {
                        byte[] unpacked = CompressionUtil.gunzip(((TL.GzipPacked)inMessage.body).data);
                        if (unpacked != null) {
                            TL.TLObject gzipResult = TlDeserializer.read(ByteBuffer.wrap(unpacked));
                            inQueue.add(MtprotoMessage.withObject(inMessage, gzipResult));
                        } else {
                            DebugLog.logError(TAG, "unable to unpack gzipped data");
                        }
                        continue;
                    }
                    inMessages.add(inMessage);
                }
            }

            for (int i = 0; i < inMessages.size(); i++) {
                MtprotoMessage inEnvelope_i = inMessages.get(i);
                TL.TLObject inMessageBody = inEnvelope_i.body;

                // Messages without a body are skipped.
                if (inMessageBody == null)
                    continue;

                {
                    // handle system flow-control packets etc
                    if (inMessageBody instanceof TL.BadServerSalt) {
                        // requeue the failed request with the new salt

                        TL.BadServerSalt badServerSalt = (TL.BadServerSalt)inMessageBody;
                        // The new salt is stored before requeuing, since the next pass builds
                        // envelopes from clientSession.serverSalt.
                        clientSession.serverSalt = badServerSalt.newServerSalt;

                        boolean wasRequeued = false;
                        // Both a container and its children are in messagesById, so badMsgId can
                        // name either.
                        MtprotoMessage originalMessage = messagesById.get(badServerSalt.badMsgId);
                        if (originalMessage != null) {
                            TL.TLObject reqBody = originalMessage.body;

                            // A method, an ack batch or a container of them can be resent; any
                            // other body falls through to the error log below.
                            if (reqBody instanceof TL.TLMethod) {
                                enqueueRequest((TL.TLMethod)reqBody);
                                wasRequeued = true;
                            } else if (reqBody instanceof TL.MsgsAck) {
                                TL.MsgsAck ackString = (TL.MsgsAck)reqBody;
                                addAcks(ackString.msgIds);
                                wasRequeued = true;
                            } else if (reqBody instanceof TL.MsgContainer) {
                                for (TL.MsgContainer.ContainerMessage child : ((TL.MsgContainer)reqBody).messages) {
                                    if (child.body instanceof TL.TLMethod) {
                                        enqueueRequest((TL.TLMethod)child.body);
                                        wasRequeued = true;
                                    } else if (child.body instanceof TL.MsgsAck) {
                                        addAcks(((TL.MsgsAck)child.body).msgIds);
                                        wasRequeued = true;
                                    }
                                }
                            }

                            // Promises for the rejected message and its children are dropped
                            // because resent requests get fresh msgIds and new promises on the
                            // next pass.
                            removeByMsgId(promises, originalMessage.msgId);
                            if (originalMessage.body instanceof TL.MsgContainer) {
                                MtprotoMessage[] containerMessages = explodeContainer(originalMessage);
                                if (containerMessages != null) {
                                    for (int j = 0; j < containerMessages.length; j++) {
                                        removeByMsgId(promises, containerMessages[j].msgId);
                                    }
                                }
                            }
                        }

                        if (!wasRequeued) {
                            // Reached when the rejected message is unknown or carried nothing that
                            // can be resent.
                            DebugLog.logError(TAG, "unable to re-queue failed message %s", originalMessage);
                        }
                        continue;
                    }

                    // A server ack marks matching promises acknowledged but resolves one only if
                    // its method's acceptsResult takes the ack as the result; otherwise the
                    // promise stays open.
                    if (inMessageBody instanceof TL.MsgsAck) {
                        TL.MsgsAck ackString = (TL.MsgsAck)inMessageBody;

                        for (int j = 0; j < ackString.msgIds.length; j++) {
                            long resultAckId = ackString.msgIds[j];
                            List<PromisedResult> resultAcks = findAllByMsgId(promises, resultAckId);
                            if (!resultAcks.isEmpty()) {
                                for (int k = 0; k < resultAcks.size(); k++) {
                                    PromisedResult promisedResult = resultAcks.get(k);
                                    promisedResult.hasAck = true;

                                    if (promisedResult.caller.body instanceof TL.TLMethod) {
                                        if (((TL.TLMethod)promisedResult.caller.body).acceptsResult(promisedResult, inEnvelope_i)) {
                                            promisedResult.response = inEnvelope_i;
                                            promiseResults.add(promisedResult);
                                            // Safe to remove here because the loop walks
                                            // resultAcks, a separate list from promises.
                                            promises.remove(promisedResult);
                                        }
                                    }
                                }
                            } else {
                                DebugLog.logError(TAG, "unable to match expected result for msgId=%s (msgMap=%s)", CompressionUtil.msgIdToString(resultAckId), messagesById.get(resultAckId));
                            }
                        }
                        continue;
                    }

                    if (inMessageBody instanceof TL.NewSessionCreated) {
                        TL.NewSessionCreated newSession = (TL.NewSessionCreated)inMessageBody;
                        // The new salt is adopted, and the message is acked on the next pass.
                        clientSession.serverSalt = newSession.serverSalt;
                        pendingAckIds.add(inEnvelope_i.msgId);
                        continue;
                    }
                }

                if (inMessageBody instanceof TL.RpcResult) {
                    TL.RpcResult rpcResult = (TL.RpcResult)inMessageBody;
                    // Every RpcResult is acked; the loop condition ensures that ack is sent before
                    // exchange returns.
                    pendingAckIds.add(inEnvelope_i.msgId);
                    List<PromisedResult> rpcAcks = findAllByMsgId(promises, rpcResult.msgId);
                    if (!rpcAcks.isEmpty()) {
                        for (int k = 0; k < rpcAcks.size(); k++) {
                            PromisedResult promisedResult = rpcAcks.get(k);
                            promisedResult.hasAck = true;
                            // The response wraps the inner result, not the RpcResult envelope
                            // body.
                            promisedResult.response = MtprotoMessage.withObject(inEnvelope_i, rpcResult.result);
                            promiseResults.add(promisedResult);
                            promises.remove(promisedResult);
                        }
                    } else {
                        DebugLog.logTagged(TAG, "ERROR: unable to match result to promise: msgId=%s, msgMap=%s", CompressionUtil.msgIdToString(rpcResult.msgId), messagesById.get(rpcResult.msgId));
                    }
                    continue;
                }


                // is this a result for a promised result?
                PromisedResult promisedResult = findMatchingResult(promises, inEnvelope_i);
                if (promisedResult != null) {
                    promisedResult.response = inEnvelope_i;
                    promiseResults.add(promisedResult);
                    promises.remove(promisedResult);
                } else {
                    DebugLog.logError(TAG, "not sure what to do with response %s", inEnvelope_i);
                }
            }

            promisesResolved = promises.isEmpty();
        }
        // Resolved promises in the order they resolved.
        return promiseResults;
    }
}
