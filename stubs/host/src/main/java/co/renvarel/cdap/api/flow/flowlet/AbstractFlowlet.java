package co.renvarel.cdap.api.flow.flowlet;

/**
 * Stand-in for the host platform's flowlet base class.
 */
public abstract class AbstractFlowlet {
}
