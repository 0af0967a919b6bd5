/*
 * The base of RenderedLambda: reflected, when set, renders the lambda instead. Nothing in the app
 * creates one.
 */
package app.lambda;

public abstract class LambdaBase {
    public Object reflected;

    public LambdaBase(kotlin.coroutines.Continuation continuation) {
    }
}
