/*
 * Base for two-argument lambdas: it reports an arity of 2 and prints itself as the function
 * interface it implements, unless reflection data is present.
 */
package app.lambda;

public abstract class RenderedLambda extends LambdaBase implements kotlin.jvm.internal.FunctionBase {
    public final int arity;

    public RenderedLambda(kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.arity = 2;
    }

    @Override
    public final int getArity() {
        return this.arity;
    }

    @Override
    public final String toString() {
        // When reflected is set, the superclass rendering is used unchanged.
        if (this.reflected != null) {
            return super.toString();
        }
        // Render the implemented function interface without its package prefix
        String renderLambdaToString = getClass().getGenericInterfaces()[0].toString();
        if (renderLambdaToString.startsWith("kotlin.jvm.functions.")) {
            // 21 is the length of "kotlin.jvm.functions.", so Function2<A, B, R> is what remains.
            renderLambdaToString = renderLambdaToString.substring(21);
        }
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(renderLambdaToString, "renderLambdaToString(...)");
        return renderLambdaToString;
    }
}
