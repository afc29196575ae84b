seen = "%(id)s %(url)s %(password)s" % server
