package core;

/* For messages that indicate application state: ready to start, currently working, completed work, error ... */
public interface StateMessageConsumer {
   /**
    * Receives one status text per call, each replacing the previous state.
    */
   void updateMessage(String msg);
}
