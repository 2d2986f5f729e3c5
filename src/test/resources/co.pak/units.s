X村民
@2,true
