package lv.lu.mii.repository.wcore.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import lv.lu.mii.repository.KPImpl.KPRepository;
import lv.lu.mii.repository.Repository;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

public final class KPRepositoryMetadataBuilder {
    private static Map<String, Map<Character, Long>> attributes = new HashMap<>();

    private KPRepositoryMetadataBuilder() {
    }

    public static void main(String[] args) throws Exception {
        String repositoryLocation = args[0];
        String metamodelLocation = args[1];

        KPRepository r = new KPRepository();

        KPRepository.createRepository(repositoryLocation);
        r.openRepository(repositoryLocation);

        createProjectMetamodel(r, metamodelLocation);

        r.closeRepository();
    }

    private static void createProjectMetamodel(Repository r, String metamodelPath) throws Exception {
        ResourceSet resourceSet = new ResourceSetImpl();
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());

        URI fileURI = URI.createFileURI(new File(metamodelPath).getAbsolutePath());
        Resource resource = resourceSet.getResource(fileURI, true);

        EPackage ePackage = (EPackage) resource.getContents().get(0);
        for (EPackage subpackage : ePackage.getESubpackages()) {
            for (EClassifier classifier : subpackage.getEClassifiers()) {
                if (classifier instanceof EClass) {
                    EClass eClass = (EClass) classifier;
                    getClassId(r, eClass);

                    for (EStructuralFeature feature : eClass.getEStructuralFeatures()) {
                        if (feature instanceof EAttribute) {
                            EAttribute eAttribute = (EAttribute) feature;
                            getAttributeId(r, eClass, eAttribute);
                        } else if (feature instanceof EReference) {
                            EReference eReference = (EReference) feature;
                            getReferenceId(r, eClass, eReference);
                        }
                    }
                }
            }
        }
    }

    private static long getAttributeId(Repository r, EClass eClass, EAttribute eAttribute) throws Exception {
        long classId = getClassId(r, eClass);
        char attributeType = getBaseType(eAttribute);
        // type code 7 marks an enumeration
        boolean isEnumeration = (attributeType == '\u0007');
        String attributeName = isEnumeration ? eAttribute.getEType().getName() : eAttribute.getName();

        long attributeId = r.getAttributeIdByName(classId, attributeName);
        if(attributeId == 0) {
            if (!attributes.containsKey(attributeName)) {
                attributes.put(attributeName, new HashMap<>());
            }
            if (!attributes.get(attributeName).containsKey(attributeType)) {
                attributeId = r.createAttribute(attributeName, attributeType);

                if(isEnumeration) {
                    EEnum enumeration = (EEnum) eAttribute.getEType();
                    for (EEnumLiteral literal : enumeration.getELiterals()) {
                        r.createEnumerationLiteral(attributeId, literal.getName(), literal.getValue());
                    }
                }

                attributes.get(attributeName).put(attributeType, attributeId);
            } else {
                attributeId = attributes.get(attributeName).get(attributeType);
            }

            r.attachClassAttribute(classId, attributeId);
        }

        return attributeId;
    }

    private static char getBaseType(EAttribute eAttribute) {
        if (eAttribute.getEType() instanceof EEnum) {
            return '\u0007';
        }

        String typeName = eAttribute.getEType().getName();
        if ("EBoolean".equals(typeName)) {
            return '\u0003';
        }
        if ("EInt".equals(typeName)) {
            return '\u0001';
        }

        return '\0';
    }

    private static char getCardinality(EReference reference) {
        if (reference.getLowerBound() == 0) {
            if (reference.getUpperBound() == 1) {
                return '\u0001';
            }
            return '\u0002';
        }

        if (reference.getUpperBound() == 1) {
            return '\u0003';
        }
        return '\u0004';
    }

    private static long getClassId(Repository r, EClass eClass) throws Exception {
        long packageId = 0;
        String packageName = "";
        if (eClass.getEPackage() != null) {
            packageName = eClass.getEPackage().getName();
            packageId = r.getPackageIdByName(packageName);
            if (packageId == 0) {
                packageId = r.createPackage(packageName);
            }
        }

        long superclassId = 0;
        if (eClass.getESuperTypes().size() > 0) {
            if (eClass.getESuperTypes().size() > 1) {
                throw new Exception("Multiple inheritence not supported by the repository (problematic class: " + eClass.getName() + ")");
            }
            superclassId = getClassId(r, eClass.getESuperTypes().get(0));
        }

        String qualifiedClassName = (packageId != 0 ? (packageName + "::") : "") + eClass.getName();
        long classId = r.getClassIdByName(qualifiedClassName);
        if (classId == 0) {
            if (superclassId == 0) {
                classId = r.createClass(eClass.getName());
            } else {
                classId = r.createClass(superclassId, eClass.getName());
            }

            if (packageId != 0) {
                r.setPackage(classId, packageId);
            }
        }

        return classId;
    }

    private static char getOppositeRole(EReference reference) {
        switch (getRole(reference)) {
            case '\u0002':
                return '\f';
            case '\f':
                return '\u0002';
            default:
                return '\u0004';
        }
    }

    private static long getReferenceId(Repository r, EClass eClass, EReference eReference) throws Exception {
        long classId = getClassId(r, eClass);
        long associationId = r.getAssociationIdByName(classId, eReference.getName());

        if (associationId == 0) {
            long oppositeClassId = getClassId(r, eReference.getEReferenceType());

            EReference opposite = eReference.getEOpposite();
            if(opposite != null) {
                associationId = r.createAssociation(eReference.getName(), opposite.getName(), classId, getCardinality(opposite), getOppositeRole(eReference), oppositeClassId, getCardinality(eReference), getRole(eReference));
            } else {
                associationId = r.createAssociation(eReference.getName(), " ", classId, '\u0002', getOppositeRole(eReference), oppositeClassId, getCardinality(eReference), getRole(eReference));
            }
        }

        return associationId;
    }

    private static char getRole(EReference reference) {
        if (reference.isContainer()) {
            return '\u0002';
        }

        if (reference.isContainment()) {
            return '\f';
        }

        return '\u0004';
    }
}
