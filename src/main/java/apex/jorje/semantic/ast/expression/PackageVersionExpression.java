/*
 * Represents an expression whose value is a package version, given either as an explicit
 * major.minor pair or as the request version. validate requires the defining type to have a
 * namespace, checks an explicit version against the package ids of the defining type's code unit,
 * and gives the node the internal package version type. emit turns each form into a call on the
 * system emit methods. The node has no children, so traversal only visits it and ends on it.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.VersionRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.bcl.SystemEmitMethods;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.StructuredVersion;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

/**
 * Expression yielding a package version, either a specific structured version
 * of the defining type's package or the request version.
 */
public class PackageVersionExpression extends Expression {

    private final Location loc;
    private final VersionRef version;
    /**
     * Set by validate from the defining type, and null until validate has run.
     */
    private Namespace namespace;

    public PackageVersionExpression(AstNode definingNode, Expr.PackageVersionExpr x) {
        super(definingNode);
        this.loc = x.loc;
        this.version = x.version;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(final SymbolResolver symbols, final ValidationScope scope) {
        namespace = this.getDefiningType().getNamespace();

        // A type without a namespace cannot name a package version, so validation stops here and
        // the node is given no type.
        if (Namespace.isEmptyOrNull(namespace)) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("package.version.requires.namespace"));
            return;
        }

        version._switch(new VersionRef.SwitchBlock() {
            @Override
            public void _case(VersionRef.StructuredVersion x) {

                // Checks the pair against all package ids recorded for the defining type's code
                // unit; for example, major 2 and minor 1 are checked as version 2.1.
                boolean valid = symbols.getAccessEvaluator().isValidPackageVersion(
                    PackageVersionExpression.this.getDefiningType().getCodeUnitDetails().getAllPackageId(),
                    StructuredVersion.create(x.major, x.minor)
                );

                if (!valid) {
                    scope.getErrors().markInvalid(
                        PackageVersionExpression.this,
                        I18nSupport.getLabel("package.version.invalid", x.major + "." + x.minor)
                    );
                }
            }

            // The request version needs no check of its own; only the namespace rule above applies
            // to it.
            @Override
            public void _case(VersionRef.RequestVersion x) {
                // Nothing to validate
            }
        });

        // Reached for either form once a namespace exists, even when the explicit version was
        // marked invalid, so the node still gets its type.
        final TypeInfo type = symbols.lookupTypeInfo(getDefiningType(), InternalTypeInfos.PACKAGE_VERSION);
        this.setType(type);

    }

    @Override
    public void emit(final Emitter emitter) {
        version._switch(new VersionRef.SwitchBlock() {
            @Override
            public void _case(VersionRef.StructuredVersion x) {
                // The package id is pushed first and the version text second, for example "2.1"
                // for major 2 and minor 1, and then the version call is emitted.
                emitter.push(loc, getDefiningType().getCodeUnitDetails().getAllPackageId());
                emitter.push(loc, x.major + "." + x.minor);
                emitter.emit(loc, SystemEmitMethods.GET_APEX_VERSION);
            }

            @Override
            public void _case(VersionRef.RequestVersion x) {
                // The request form pushes no arguments and emits only the request version call.
                emitter.emit(loc, SystemEmitMethods.REQUEST_VERSION_BYTECODE);
            }
        });
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
