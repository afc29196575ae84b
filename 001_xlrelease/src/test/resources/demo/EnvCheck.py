from java.util import Date
result = eval(answer)
