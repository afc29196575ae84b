# The prefixes "fail" and "slow" make it fail or time out.
import time
if prefix == 'fail':
    raise Exception(prefix)
if prefix == 'slow':
    time.sleep(3)
result = [prefix + '1', prefix + '2']
