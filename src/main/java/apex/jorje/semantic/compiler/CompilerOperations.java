/*
 * Defines one CompilerOperation per compiler pass, each applying that pass to a single code unit
 * through CodeUnit's package-level methods and the shared CompilerContext. The visitor passes
 * build a new SymbolScope for each unit and take their visitors from the context, except the
 * symbol pass, which owns its visitor. None of these classes enforces an order: the traversal
 * passes use the node that parse creates, and the references pass expects the unit's type to be
 * available.
 */
package apex.jorje.semantic.compiler;

import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.SymbolScope;
import apex.jorje.semantic.ast.visitor.SymbolVisitor;
import apex.jorje.semantic.ast.visitor.reference.ReferenceVisitor;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.details.CodeUnitDetailsProvider;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

final class CompilerOperations {
    private CompilerOperations() {
    }

    static class ParseOperation implements CompilerOperation {
        @Override
        public @MemoryProfiled void invoke(CompilerContext context, CodeUnit codeUnit) {
            codeUnit.parse(context.getHiddenTokensBehavior(), context.getSymbolResolver().getAccessEvaluator().getSoqlParserType());
        }
    }

    static class SymbolsOperation implements CompilerOperation {
        /**
         * One SymbolVisitor is created with the operation and reused for every unit this instance
         * is invoked on.
         */
        private final SymbolVisitor symbolVisitor;

        SymbolsOperation() {
            symbolVisitor = new SymbolVisitor();
        }

        @Override
        public @MemoryProfiled void invoke(CompilerContext context, CodeUnit codeUnit) {
            codeUnit.traverse(symbolVisitor, SymbolScope.create(context, codeUnit));
        }
    }

    static class ParentOperation implements CompilerOperation {
        @Override
        public @MemoryProfiled void invoke(CompilerContext context, CodeUnit codeUnit) {
            codeUnit.traverse(context.getParentVisitor(), SymbolScope.create(context, codeUnit));
        }
    }

    static class MemberResolveOperation implements CompilerOperation {
        @Override
        public @MemoryProfiled void invoke(CompilerContext context, CodeUnit codeUnit) {
            codeUnit.traverse(context.getMemberResolveVisitor(), SymbolScope.create(context, codeUnit));
        }
    }

    static class PostTypeResolveOperation implements CompilerOperation {
        @Override
        public @MemoryProfiled void invoke(CompilerContext context, CodeUnit codeUnit) {
            codeUnit.traverse(context.getPostTypeResolveVisitor(), SymbolScope.create(context, codeUnit));
        }
    }

    static class ValidateOperation implements CompilerOperation {
        @Override
        public @MemoryProfiled void invoke(CompilerContext context, CodeUnit codeUnit) {
            codeUnit.validate(context.getSymbolResolver(), context.getValidationSettings());
        }
    }

    static class AdditionalValidateOperation implements CompilerOperation {
        @Override
        public @MemoryProfiled void invoke(CompilerContext context, CodeUnit codeUnit) {
            // The additional pass is optional; when the context supplies no visitor, the unit is
            // left untouched.
            if (context.getAdditionalPassVisitor() != null) {
                codeUnit.additionalValidate(context.getAdditionalPassVisitor());
            }
        }
    }

    // Collects references only for error-free, user-sourced code units; others get empty references.
    static class ReferencesOperation implements CompilerOperation {
        @Override
        public @MemoryProfiled void invoke(CompilerContext context, CodeUnit codeUnit) {
            TypeInfo type = codeUnit.getType();

            // Only error-free units whose details are user-sourced are traversed. All other units
            // get empty immutable references, so that later calls to CodeUnit.getReferences pass
            // its null check.
            if (codeUnit.getErrors().isEmpty() && CodeUnitDetailsProvider.isUserSourced(type.getCodeUnitDetails())) {
                SymbolScope scope = SymbolScope.create(context, codeUnit);
                // A new ReferenceVisitor is made per unit, bound to the unit's type and to the
                // symbols of the scope built just above.
                ReferenceVisitor referenceVisitor = new ReferenceVisitor(type, scope.getSymbols());

                codeUnit.traverse(referenceVisitor, scope);
                codeUnit.setReferences(referenceVisitor.getReferences());
                // The error-propagation set comes from the same visitor after traversal, so it
                // reflects only this unit's references.
                codeUnit.setReferencesForErrorPropagation(referenceVisitor.calculateReferencesForErrorPropagation());
            } else {
                codeUnit.setReferences(ImmutableList.of());
                codeUnit.setReferencesForErrorPropagation(ImmutableSet.of());
            }
        }
    }

    static class EmitOperation implements CompilerOperation {
        @Override
        public @MemoryProfiled void invoke(CompilerContext context, CodeUnit codeUnit) {
            Emitter emitter = context.getEmitter();
            // The emitter is tagged with the unit while it emits, and the finally block untags it
            // even when emit throws, so the shared emitter never stays bound to a finished unit.
            emitter.setCodeUnit(codeUnit);
            try {
                codeUnit.emit(context.getEmitter());
            } finally {
                emitter.setCodeUnit(null);
            }
        }
    }
}
